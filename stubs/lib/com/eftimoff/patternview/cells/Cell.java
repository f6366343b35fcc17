/* Stand-in for the PatternView library's Cell (the library is not served here): one cell of the 3x3 grid. */
package com.eftimoff.patternview.cells;

public class Cell {
    private final int row;
    private final int column;

    public Cell(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}
