/*
 * Holds a boolean grid whose rows are picked by key values and whose columns by target values,
 * each found by a linear search of the arrays given to the constructor. Every cell starts false
 * and is set one cell, row or column at a time. A key or target not in its array gives -1, and
 * indexing with it throws ArrayIndexOutOfBoundsException.
 */
package org.taltalix.romulus.meridian.core;

public class DecisionTable{
    private boolean[][] mTable;
    private int[] mKeys, mTargets;

    public DecisionTable(int[] key, int[] target){
        mKeys = key;
        mTargets = target;
        mTable = new boolean[mKeys.length][mTargets.length];
    }

    public void setRow(int index, int key, boolean[] value) throws IllegalArgumentException{
        if(value.length != mTargets.length) throw new IllegalArgumentException("Row length must be the same as targets");

        // The index argument is unused; the row is found by key, and the given array itself
        // becomes the row, so later changes to it show in the table.
        int row = locateIndex(key);
        mTable[row] = value;
    }

    public void enable(int index, int... values){
        for(int value : values){
            int row = locateIndex(index);
            int col = locateTarget(value);

            mTable[row][col] = true;
        }
    }

    public void disable(int index, int... values){
        for(int value : values){
            int row = locateIndex(index);
            int col = locateTarget(value);

            mTable[row][col] = false;
        }
    }

    public void enableColumn(int value){
        for(int i = 0; i < mKeys.length; i++){
            mTable[i][locateTarget(value)] = true;
        }
    }

    public boolean get(int index, int value){
        return mTable[locateIndex(index)][locateTarget(value)];
    }

    private int locateIndex(int index){
        for(int i = 0; i < mKeys.length; i++){
            if(mKeys[i] == index){
                return i;
            }
        }

        return -1;
    }

    private int locateTarget(int value){
        for(int i = 0; i < mTargets.length; i++){
            if(mTargets[i] == value){
                return i;
            }
        }

        return -1;
    }
}
