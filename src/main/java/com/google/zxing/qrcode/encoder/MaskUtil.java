/*
 * Scoring helpers for QR code masks. The two isWhite checks report whether a slice of a row, or of
 * a column, holds no cells equal to 1, after clamping the range to the array bounds.
 * applyMaskPenaltyRule1Internal scores runs of equal cells along every row or every column of a
 * matrix.
 */
package com.google.zxing.qrcode.encoder;

final class MaskUtil {
    static boolean isWhiteHorizontal(byte[] bits, int start, int end) {
        start = Math.max(start, 0);
        end = Math.min(end, bits.length);

        for (int i = start; i < end; i++) {
            if (bits[i] == 1) {
                return false;
            }
        }

        return true;
    }

    static boolean isWhiteVertical(byte[][] bits, int column, int start, int end) {
        start = Math.max(start, 0);
        end = Math.min(end, bits.length);

        for (int i = start; i < end; i++) {
            if (bits[i][column] == 1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Each run of five or more equal cells adds 3, plus 1 for every cell beyond five; a run of 7
     * adds 3 + 2 = 5. A run ends when the value changes and again at the end of each line. prevBit
     * starts at -1 so the first cell always opens a new run.
     */
    static int applyMaskPenaltyRule1Internal(ByteMatrix matrix, boolean isHorizontal) {
        int penalty = 0;
        int iLimit = isHorizontal ? matrix.getHeight() : matrix.getWidth();
        int jLimit = isHorizontal ? matrix.getWidth() : matrix.getHeight();
        byte[][] array = matrix.getArray();
        for (int i = 0; i < iLimit; i++) {
            int numSameBitCells = 0;
            byte prevBit = -1;
            for (int j = 0; j < jLimit; j++) {
                byte bit = isHorizontal ? array[i][j] : array[j][i];
                if (bit == prevBit) {
                    numSameBitCells++;
                } else {
                    if (numSameBitCells >= 5) {
                        penalty += 3 + (numSameBitCells - 5);
                    }
                    numSameBitCells = 1;  // Include the cell itself.
                    prevBit = bit;
                }
            }
            if (numSameBitCells >= 5) {
                penalty += 3 + (numSameBitCells - 5);
            }
        }
        return penalty;
    }
}
