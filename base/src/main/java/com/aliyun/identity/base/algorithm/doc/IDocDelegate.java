/*
 * Three callbacks: a finish with a code and an Info, a state with corners per update, and a coded
 * text event.
 */
package com.aliyun.identity.base.algorithm.doc;

/**
 * What the native card detector reports back through.
 */
public interface IDocDelegate {
    void handleFinish(int state, Info info);

    void handleUpdate(State state, Attr attr);

    void handleEvent(int state, String msg);
}
