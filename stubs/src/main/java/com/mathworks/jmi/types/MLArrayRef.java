/*
 * Stand-in for the host program's class com.mathworks.jmi.types.MLArrayRef: a host value with a
 * type (1 cell, 4 char, 6 double, 16 function handle), an M-by-N size and its data: the String of
 * a char array, the double[] of a double, the element MLArrayRefs of a cell, the function name of
 * a handle. A numeric array other than a scalar is written as [1.0 2.0], or [] when empty.
 */
package com.mathworks.jmi.types;

public class MLArrayRef {
    private final int type;
    private final int m;
    private final int n;
    private Object data;

    public MLArrayRef(int type, int m, int n, Object data) {
        this.type = type;
        this.m = m;
        this.n = n;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public int getM() {
        return m;
    }

    public int getN() {
        return n;
    }

    public Object getData() {
        return data;
    }

    public MLArrayRef cellAt(int index) {
        return ((MLArrayRef[])data)[index];
    }

    public Object cellInfoAt(int index) {
        return cellAt(index);
    }

    public boolean isEmpty() {
        return m == 0 || n == 0;
    }

    public void dispose() {
        data = null;
    }

    // the literal that the host's eval reads back
    public String toString() {
        switch (type) {
            case 1:
                StringBuilder cell = new StringBuilder("{");
                for (int i = 0; i < n; i++)
                    cell.append(i == 0 ? "" : ",").append(cellAt(i));
                return cell.append("}").toString();
            case 4:
                return "'" + ((String)data).replace("'", "''") + "'";
            case 16:
                return "@" + data;
            default:
                double[] values = (double[])data;
                if (values.length != 1)
                    return java.util.Arrays.toString(values).replace(",", "");
                return values[0] == Math.rint(values[0]) ? String.valueOf((long)values[0]) : String.valueOf(values[0]);
        }
    }
}
