/*
 * Groups stateless helpers: a search for the nearest set bit in a grid stored row by row in a
 * BitSet, a hue-rotation color filter, a type-checked Bundle lookup and a mapping of key codes
 * through three lookup tables. The methods share no state with each other, and the tables are read
 * only by mapKeyCode.
 */
package com.welralio.secondfrep;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;

import java.security.SecureRandom;
import java.util.BitSet;

public final class ImageUtils {
    public static SecureRandom random;
    public static int counter;
    public static int[] scratchTable = null;
    public static final int[] keyCodeTable = {0, 111, 8, 9, 10, 11, 12, 13, 14, 15, 16, 7, 69, 70, 67, 61, 45, 51, 33, 46, 48, 53, 49, 37, 43, 44, 71, 72, 66, 113, 29, 47, 32, 34, 35, 36, 38, 39, 40, 74, 75, 68, 59, 73, 54, 52, 31, 50, 30, 42, 41, 55, 56, 76, 60, 155, 57, 62, 115, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 143, 116, 151, 152, 153, 156, 148, 149, 150, 157, 145, 146, 147, 144, 158, 0, 211, 73, 141, 142, 217, 215, 215, 214, 215, 213, 159, 160, 114, 154, 120, 58, 66, 122, 19, 92, 21, 22, 123, 20, 93, 124, 112, 0, 164, 25, 24, 0, 161, 0, 121, 0, 159, 218, 212, 216, 117, 118, 82, 86, 0, 0, 0, 0, 278, 0, 279, 0, 277, 0, 82, 210, 0, 0, 0, 0, 0, 0, 0, 0, 0, 64, 0, 0, 0, 0, 65, 174, 0, 4, 125, 128, 129, 129, 87, 85, 88, 86, 130, 89, 5, 0, 209, 3, 0, 0, 0, 0, 92, 93, 162, 163, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 126, 127, 0, 0, 0, 0, 0, 126, 90, 0, 0, 0, 27, 209, 0, 65, 0, 84, 0, 0, 0, 0, 111, 111, 0, 0, 79};
    public static final int[] extraKeyTable = {188, 189, 190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203};
    public static final int[] fallbackKeyTable = {188, 189, 190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 109, 108, 110, 106, 107};

    // Smallest set column >= minColumn in the rows startRow..startRow + 2 of a bit grid, or -1.
    public static int findNearestSetBit(BitSet bitSet, int minColumn, int startRow, int rowWidth) {
        // A bit's index is row * rowWidth + column, so the search starts at minColumn of startRow;
        // for example, rowWidth 10, startRow 1 and minColumn 4 start at bit 14.
        int nextSetBit = bitSet.nextSetBit((startRow * rowWidth) + minColumn);
        int result = -1;
        if (nextSetBit < 0) {
            return -1;
        }
        int row = nextSetBit / rowWidth;
        int lastRow = startRow + 2;
        // A hit left of minColumn lies in a later row, reached by wrapping, so the search restarts
        // at minColumn of that row. With the numbers above, a hit at bit 21 (row 2, column 1)
        // restarts the search at bit 24.
        while (nextSetBit % rowWidth < minColumn && row <= lastRow) {
            nextSetBit = bitSet.nextSetBit((row * rowWidth) + minColumn);
            if (nextSetBit < 0) {
                return -1;
            }
            row = nextSetBit / rowWidth;
        }
        if (row <= lastRow) {
            int column = nextSetBit % rowWidth;
            if (column >= minColumn) {
                if (row == lastRow) {
                    return column;
                }
                result = column;
            }
            // After the first row with a match, the next row and then lastRow are also searched
            // from minColumn, keeping the smallest column seen, because a later row may hold a
            // column further left.
            int nextSetBit2 = bitSet.nextSetBit((row + 1) * rowWidth + minColumn);
            if (nextSetBit2 >= 0) {
                int row2 = nextSetBit2 / rowWidth;
                if (row2 <= lastRow) {
                    int column2 = nextSetBit2 % rowWidth;
                    if (column2 >= minColumn) {
                        result = result >= 0 ? Math.min(result, column2) : column2;
                        if (row2 == lastRow) {
                            return result;
                        }
                    }
                    int nextSetBit3 = bitSet.nextSetBit((lastRow * rowWidth) + minColumn);
                    if (nextSetBit3 < 0 || nextSetBit3 / rowWidth > lastRow) {
                        return result;
                    }
                    int column3 = nextSetBit3 % rowWidth;
                    return column3 < minColumn ? result : result < 0 ? column3 : Math.min(result, column3);
                }
            }
            return result;
        }
        return -1;
    }

    public static ColorMatrixColorFilter hueRotateFilter(float degrees) {
        ColorMatrix colorMatrix = new ColorMatrix();
        // degrees is clamped to -180..180 and turned into radians; 0 leaves the identity matrix,
        // so the filter changes nothing.
        float radians = (Math.min(180.0f, Math.max(-180.0f, degrees)) / 180.0f) * 3.1415927f;
        if (radians != 0.0f) {
            float cos = (float) Math.cos(radians);
            float sin = (float) Math.sin(radians);
            // For any angle, the red, green and blue coefficients of each row sum to 1, so grays
            // stay gray, and alpha passes through. At 90 degrees (cos 0, sin 1) the first row
            // becomes 0, 0, 1, so red output takes the blue input.
            colorMatrix.postConcat(new ColorMatrix(new float[]{(cos * 0.787f) + 0.213f + (sin * (-0.213f)), ((-0.715f) * sin) + (((-0.715f) * cos) + 0.715f), ((-0.072f) * cos) + 0.072f + (sin * 0.928f), 0.0f, 0.0f, ((-0.213f) * cos) + 0.213f + (sin * 0.143f), (cos * 0.28500003f) + 0.715f + (sin * 0.14f), ((-0.072f) * cos) + 0.072f + (sin * (-0.283f)), 0.0f, 0.0f, ((-0.213f) * cos) + 0.213f + (sin * (-0.787f)), ((-0.715f) * cos) + 0.715f + (sin * 0.715f), (sin * 0.072f) + ((cos * 0.928f) + 0.072f), 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f}));
        }
        return new ColorMatrixColorFilter(colorMatrix);
    }

    public static Object getBundleValue(Bundle bundle, String key, Class<?> type) {
        if (bundle != null && bundle.containsKey(key)) {
            Object value = bundle.get(key);
            // The class must match exactly, so a subclass of type yields null, just like a missing
            // key, a null value or a null bundle.
            if (value != null && value.getClass() == type) {
                return value;
            }
        }
        return null;
    }

    /**
     * Codes 0 to 226 index keyCodeTable, 256 to 271 index extraKeyTable from 0, and 288 to 318
     * index fallbackKeyTable from 0. Negatives and the gaps 227 to 255, 272 to 287 and above 318
     * give 0. For example, 260 reads extraKeyTable[4], which is 192.
     */
    public static final int mapKeyCode(int keyCode) {
        if (keyCode < 0) {
            return 0;
        }
        if (keyCode <= 226) {
            return keyCodeTable[keyCode];
        }
        if (keyCode >= 256 && keyCode <= 271) {
            return extraKeyTable[keyCode - 256];
        }
        if (keyCode < 288 || keyCode > 318) {
            return 0;
        }
        return fallbackKeyTable[keyCode - 288];
    }
}
