/*
 * Keeps received bytes in a fixed-size circular buffer. setByte and insert write at inIndex, and
 * getByte reads at outIndex. The public flags tell the caller whether the last write filled the
 * buffer, whether reading has caught up, and whether the last read returned real data.
 */
package com.bravimex;

/**
 * 数据接收缓存
 *
 *
 */
public class recursive_fifo {

    private byte[] fifo = null;
    private int fifo_len = 0;

    private int inIndex = 0;
    private int outIndex = 0;

    public boolean isOverflow = false;
    public boolean isEmpty = true;

    public boolean isValid = false;


    /**
     * outIndex starts one slot behind inIndex. With len 4, the indices start at 0 and 3, and three
     * bytes fill positions 0, 1 and 2 before isOverflow is set.
     */
    public recursive_fifo(int len) {
        fifo_len = len;
        fifo = new byte[fifo_len];
        this.inIndex = 0;
        this.outIndex = this.fifo_len - 1;
    }

    /**
     * Returns false as soon as a stored byte sets isOverflow, and the remaining bytes of data are
     * not written.
     */
    public boolean insert(byte[] data, int num) {
        for (int i = 0; i < num; i++) {
            setByte(data[i]);
            if (isOverflow) {
                return false;
            }
        }
        return true;
    }

    public void setByte(byte data) {
        int tmp = getNextIndex(inIndex);
        if(isOverflow) {
            if (tmp == outIndex) {
                return ;
            } else {
                inIndex = tmp;
                tmp = getNextIndex(inIndex);
            }
        }
        fifo[inIndex] = data;
        if (tmp == outIndex) {
            isOverflow = true;
        } else {
            inIndex = tmp;
            isOverflow = false;
        }
    }

    /**
     * Returns 0 with isValid false when nothing is waiting. Check isValid rather than the returned
     * byte, since 0 can also be real data.
     */
    public byte getByte() {
        int tmp = getNextIndex(outIndex);
        int end = isOverflow ? getNextIndex(inIndex) : inIndex;
        byte data = 0;
        if(isEmpty) {
            if (tmp == end) {
                isValid = false;
                return data;
            } else {
                outIndex = tmp;
                tmp = getNextIndex(outIndex);
            }
        }
        data = fifo[outIndex];
        if (tmp == end) {
            isEmpty = true;
        } else {
            outIndex = tmp;
            isEmpty = false;
        }
        isValid = true;
        return data;
    }

    private int getNextIndex(int curIndex) {
        return ((curIndex + 1) > (fifo_len - 1)) ? 0 : (curIndex + 1);
    }

}
