/*
 * A plain support fragment that stores the IDTCallBack passed to setDTCallBack. Because
 * getLayoutID returns 0, it returns whatever view the superclass onCreateView gives.
 */
package com.aliyun.identity.ocr.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aliyun.identity.ocr.ui.IOcrFragment;

public class OCRResultFragment extends Fragment {
    private IOcrFragment.IDTCallBack callBack;

    public OCRResultFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 0 names no layout: this fragment then has no view of its own.
        if (getLayoutID() != 0) {
            inflater.inflate(getLayoutID(), container, false);
        }
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    private int getLayoutID() {
        return 0;
    }

    public void setDTCallBack(IOcrFragment.IDTCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Empty here, so a back prompt through this fragment shows nothing.
     */
    public void showBackMessageBox(){

    }
}
