/*
 * Computes the next queue index for a forward or backward move under the repeat modes one, shuffle
 * and all, returning -1 when there is none.
 */
package com.calrelio.mobile;

import java.util.Random;

final class QueueOrder {
    private QueueOrder() {}
    /** 큐 길이와 반복 모드에 따라 옮겨 갈 위치를 구하고, 없으면 -1을 돌려준다. */
    static int target(int current, int size, int direction, boolean automatic, String mode,
            Random random) {
        if (current < 0 || current >= size || (direction != 1 && direction != -1)) return -1;
        if (automatic && "one".equals(mode)) return current;
        if ("shuffle".equals(mode)) {
            if (size == 1) return 0;
            // An offset from 1 to size-1 never lands on current; for example, current 2, size 4
            // and offset 3 give 1.
            long offset = 1 + random.nextInt(size - 1);
            return (int) ((current + offset) % size);
        }
        int target = current + direction;
        if ("all".equals(mode)) return Math.floorMod(target, size);
        // Other modes, including a manual move in "one", stop at either end.
        return target >= 0 && target < size ? target : -1;
    }
}
