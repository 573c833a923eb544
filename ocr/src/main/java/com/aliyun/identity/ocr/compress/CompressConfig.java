/*
 * Holds the byte limit that CompressImageImpl compresses to and is built through Builder. A
 * builder never given a size creates a limit of 0.
 */
package com.aliyun.identity.ocr.compress;

/**
 * How far an image is compressed: at most maxSize bytes.
 */
public class CompressConfig {
    private final int maxSize;

    private CompressConfig(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public static class Builder {
        private int maxSize;

        public Builder setMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public CompressConfig create() {
            return new CompressConfig(maxSize);
        }
    }
}
