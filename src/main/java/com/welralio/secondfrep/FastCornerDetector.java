/*
 * Finds corner pixels in a one-value-per-pixel image stored row after row with a row stride, and
 * reads packed four-byte pixels by their memory byte order. detectCorners applies a 16-pixel ring
 * test to plain int values, such as the per-pixel values extractChannel produces. zeroMask builds
 * a BitSet marking pixels whose fourth memory byte is zero. pickBestCorner takes a corner list and
 * a mask of that kind, removes corners near masked pixels from the caller's list, and returns the
 * index of the survivor with the most neighbouring corners. weightedSum and matchDistance score
 * packed pixels and skip those whose fourth memory byte is zero; matchDistance compares a key
 * block against a window of a source image.
 */
package com.welralio.secondfrep;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * Every method is static and keeps no state between calls; pickBestCorner is the only method that
 * changes an argument, by removing entries from its corners list.
 */
public final class FastCornerDetector {

	public static final class QueryPos {
		public int width, height, size, threshold, baseX, baseY;
		public boolean hasEdge;
		public int[] values, offsets;
		public boolean[] mask;

		@Override
		public final String toString() {
			// The text always prints channel:8 whatever the fields hold, and appends hasEdge with
			// no label, giving for example "QueryPos size:5 channel:8 threshold:10 base(2,3)true".
			return "QueryPos size:" + this.size + " channel:8 threshold:" + this.threshold
			+ " base(" + this.baseX + "," + this.baseY + ")" + this.hasEdge;
		}
	}

	public static final class TargetPos {
		public int[] values;
		public boolean[] mask;
		public int size, channel, offset, width, height, threshold;
		@Override
		public final String toString() {
			// Unlike QueryPos, channel comes from the field here; values, mask, offset, width and
			// height are left out of the text.
			return "TargetPos size:" + this.size + " channel:" + this.channel + " threshold:" + this.threshold;
		}
	}

	/**
	 * One result of detectCorners. col and row are pixel coordinates, not a flat index, and
	 * isCorner tells which way the ring arc differs from the centre, not whether the pixel passed.
	 */
	public static final class Corner {
		public final int col, row;
		public final boolean isCorner;

		public Corner(int col, int row, boolean isCorner) {
			this.col = col;
			this.row = row;
			this.isCorner = isCorner;
		}
	}

	// Segment test on the 16-pixel ring; pixels that fail are skipped.
	// isCorner is true when the arc is brighter than the centre, false when it is darker.
	public static ArrayList<Corner> detectCorners(int[] ck, int width, int height, int padding, int limit) {
		// ck holds padding ints per row. An empty array, or one whose length is not a whole number
		// of rows, gives null, and a padding of 0 throws ArithmeticException from the remainder.
		if (ck.length <= 0 || ck.length %padding != 0) return null;
		// The ring uses padding as the row stride while width only bounds the columns scanned;
		// with width no greater than padding, x+3 stays inside the pixel's own row.
		int[] off = circleOffsets(padding);
		ArrayList<Corner> out = new ArrayList<>();
		// Scanning starts 3 in from each edge and stops 3 short of the far edge, so every ring
		// pixel lies inside the image. An image smaller than 7 in either direction gives an empty
		// list.
		for (int y = 3; y < height - 3; y++) {
			int oy = y * padding;
			for (int x = 3; x < width - 3; x++) {
				int p = oy +x;
				int k = ck[p];
				// A ring value counts as brighter only when strictly above k+limit and as darker
				// only when strictly below k-limit. For k=100 and limit=20, 121 is brighter, 79 is
				// darker, and 80 through 120 are neither.
				int lho = k -limit, hho = k +limit;
				boolean isCorner = false;
				int c0 = ck[off[0] +p];
				// The labelled block sorts each pixel three ways: continue drops it, break test
				// leaves with isCorner still false for a dark arc, and falling through to the end
				// sets it true for a bright arc. The branches look for a run of 12 contiguous ring
				// pixels that wraps from index 15 back to 0.
				test: {
					// Ring values are read lazily. Each value is fetched only on the path that
					// needs it, and the next index depends on whether the earlier ones were
					// brighter, darker or neither.
					if (c0 > hho) {
						int c1 = ck[off[1] +p];
						if (c1 > hho) {
							int c2 = ck[off[2] +p];
							if (c2 > hho) {
								int c3 = ck[off[3] +p];
								if (c3 > hho) {
									int c4 = ck[off[4] +p];
									if (c4 > hho) {
										// With c0 to c4 brighter, the chained ternary walks from
										// c5 on and stops at the first value that is not brighter;
										// the rest of the run must then come from the top of the
										// ring. For example, with c0 to c9 brighter and c10 not,
										// the pixel survives only if c14 and c15 are brighter,
										// giving the 12-pixel run 14, 15, 0 to 9.
										if (ck[off[5] +p] > hho
												? ck[off[6] +p] > hho
												? ck[off[7] +p] > hho
												? ck[off[8] +p] > hho
												? ck[off[9] +p] > hho
												? ck[off[10] +p] > hho
												? ck[off[11] +p] <= hho && ck[off[15] +p] <= hho
												: ck[off[14] +p] <= hho || ck[off[15] +p] <= hho
												: ck[off[13] +p] <= hho || ck[off[14] +p] <= hho
												|| ck[off[15] +p] <= hho
												: ck[off[12] +p] <= hho || ck[off[13] +p] <= hho
												|| ck[off[14] +p] <= hho || ck[off[15] +p] <= hho
												: ck[off[11] +p] <= hho || ck[off[12] +p] <= hho
												|| ck[off[13] +p] <= hho || ck[off[14] +p] <= hho
												|| ck[off[15] +p] <= hho
												: ck[off[10] +p] <= hho || ck[off[11] +p] <= hho
												|| ck[off[12] +p] <= hho || ck[off[13] +p] <= hho
												|| ck[off[14] +p] <= hho || ck[off[15] +p] <= hho
												: ck[off[9] +p] <= hho || ck[off[10] +p] <= hho
												|| ck[off[11] +p] <= hho || ck[off[12] +p] <= hho
												|| ck[off[13] +p] <= hho || ck[off[14] +p] <= hho
												|| ck[off[15] +p] <= hho) {
											continue;
										}
									} else if (c4 < lho) {
										int c8 = ck[off[8] +p];
										if (c8 <= hho) {
											if (c8 < lho && ck[off[5] +p] < lho && ck[off[6] +p] < lho
													&& ck[off[7] +p] < lho && ck[off[9] +p] < lho
													&& ck[off[10] +p] < lho && ck[off[11] +p] < lho
													&& ck[off[12] +p] < lho && ck[off[13] +p] < lho
													&& ck[off[14] +p] < lho && ck[off[15] +p] < lho) {
												break test;
											}
											continue;
										}
										if (ck[off[9] +p] <= hho || ck[off[10] +p] <= hho
												|| ck[off[11] +p] <= hho || ck[off[12] +p] <= hho
												|| ck[off[13] +p] <= hho || ck[off[14] +p] <= hho
												|| ck[off[15] +p] <= hho) {
											continue;
										}
									} else if (ck[off[8] +p] <= hho || ck[off[9] +p] <= hho
											|| ck[off[10] +p] <= hho || ck[off[11] +p] <= hho
											|| ck[off[12] +p] <= hho || ck[off[13] +p] <= hho
											|| ck[off[14] +p] <= hho || ck[off[15] +p] <= hho) {
										continue;
									}
								} else if (c3 < lho) {
									// c3 is darker after a bright c0 to c2. If c15 is not
									// brighter, no bright run can include c0, so only the dark run
									// c3 to c14 remains.
									if (ck[off[15] +p] <= hho) {
										if (ck[off[4] +p] < lho && ck[off[5] +p] < lho && ck[off[6] +p] < lho
												&& ck[off[7] +p] < lho && ck[off[8] +p] < lho
												&& ck[off[9] +p] < lho && ck[off[10] +p] < lho
												&& ck[off[11] +p] < lho && ck[off[12] +p] < lho
												&& ck[off[13] +p] < lho && ck[off[14] +p] < lho) {
											break test;
										}
										continue;
									}
									int c7 = ck[off[7] +p];
									if (c7 <= hho) {
										if (c7 < lho && ck[off[4] +p] < lho && ck[off[5] +p] < lho
												&& ck[off[6] +p] < lho && ck[off[8] +p] < lho
												&& ck[off[9] +p] < lho && ck[off[10] +p] < lho
												&& ck[off[11] +p] < lho && ck[off[12] +p] < lho
												&& ck[off[13] +p] < lho && ck[off[14] +p] < lho) {
											break test;
										}
										continue;
									}
									if (ck[off[8] +p] <= hho || ck[off[9] +p] <= hho || ck[off[10] +p] <= hho
											|| ck[off[11] +p] <= hho || ck[off[12] +p] <= hho
											|| ck[off[13] +p] <= hho || ck[off[14] +p] <= hho) {
										continue;
									}
								} else {
									int c7 = ck[off[7] +p];
									if (c7 <= hho) {
										if (c7 < lho && ck[off[4] +p] < lho && ck[off[5] +p] < lho
												&& ck[off[6] +p] < lho && ck[off[8] +p] < lho
												&& ck[off[9] +p] < lho && ck[off[10] +p] < lho
												&& ck[off[11] +p] < lho && ck[off[12] +p] < lho
												&& ck[off[13] +p] < lho && ck[off[14] +p] < lho
												&& ck[off[15] +p] < lho) {
											break test;
										}
										continue;
									}
									if (ck[off[8] +p] <= hho || ck[off[9] +p] <= hho || ck[off[10] +p] <= hho
											|| ck[off[11] +p] <= hho || ck[off[12] +p] <= hho
											|| ck[off[13] +p] <= hho || ck[off[14] +p] <= hho
											|| ck[off[15] +p] <= hho) {
										continue;
									}
								}
							} else if (c2 < lho) {
								int c6 = ck[off[6] +p];
								if (c6 <= hho) {
									if (c6 < lho && ck[off[4] +p] < lho && ck[off[5] +p] < lho
											&& ck[off[7] +p] < lho && ck[off[8] +p] < lho && ck[off[9] +p] < lho
											&& ck[off[10] +p] < lho && ck[off[11] +p] < lho
											&& ck[off[12] +p] < lho && ck[off[13] +p] < lho
											&& (ck[off[3] +p] < lho || ck[off[14] +p] < lho && ck[off[15] +p] < lho)) {
										break test;
									}
									continue;
								}
								if (ck[off[7] +p] <= hho || ck[off[8] +p] <= hho || ck[off[9] +p] <= hho
										|| ck[off[10] +p] <= hho || ck[off[11] +p] <= hho
										|| ck[off[12] +p] <= hho || ck[off[13] +p] <= hho
										|| ck[off[14] +p] <= hho || ck[off[15] +p] <= hho && (ck[off[3] +p]
										<= hho || ck[off[4] +p] <= hho || ck[off[5] +p] <= hho)) {
									continue;
								}
							} else {
								int c6 = ck[off[6] +p];
								if (c6 <= hho) {
									if (c6 < lho && ck[off[4] +p] < lho && ck[off[5] +p] < lho
											&& ck[off[7] +p] < lho && ck[off[8] +p] < lho && ck[off[9] +p] < lho
											&& ck[off[10] +p] < lho && ck[off[11] +p] < lho
											&& ck[off[12] +p] < lho && ck[off[13] +p] < lho
											&& ck[off[14] +p] < lho
											&& (ck[off[3] +p] < lho || ck[off[15] +p] < lho)) {
										break test;
									}
									continue;
								}
								if (ck[off[7] +p] <= hho || ck[off[8] +p] <= hho || ck[off[9] +p] <= hho
										|| ck[off[10] +p] <= hho || ck[off[11] +p] <= hho
										|| ck[off[12] +p] <= hho || ck[off[13] +p] <= hho
										|| ck[off[14] +p] <= hho || ck[off[15] +p] <= hho && (ck[off[3] +p]
										<= hho || ck[off[4] +p] <= hho || ck[off[5] +p] <= hho)) {
									continue;
								}
							}
						} else if (c1 < lho) {
							int c5 = ck[off[5] +p];
							if (c5 <= hho) {
								if (c5 < lho && ck[off[4] +p] < lho && ck[off[6] +p] < lho && ck[off[7] +p] < lho
										&& ck[off[8] +p] < lho && ck[off[9] +p] < lho && ck[off[10] +p] < lho
										&& ck[off[11] +p] < lho && ck[off[12] +p] < lho && (ck[off[3] +p] < lho
										? ck[off[2] +p] < lho || ck[off[13] +p] < lho && ck[off[14] +p] < lho
										: ck[off[13] +p] < lho && ck[off[14] +p] < lho && ck[off[15] +p] < lho)) {
									break test;
								}
								continue;
							}
							if (ck[off[6] +p] <= hho || ck[off[7] +p] <= hho || ck[off[8] +p] <= hho
									|| ck[off[9] +p] <= hho || ck[off[10] +p] <= hho || ck[off[11] +p] <= hho
									|| ck[off[12] +p] <= hho || ck[off[13] +p] <= hho || (ck[off[14] +p] > hho
									? ck[off[15] +p] <= hho && (ck[off[3] +p] <= hho || ck[off[4] +p] <= hho)
									: ck[off[2] +p] <= hho || ck[off[3] +p] <= hho || ck[off[4] +p] <= hho)) {
								continue;
							}
						} else {
							int c5 = ck[off[5] +p];
							if (c5 <= hho) {
								if (c5 < lho && ck[off[4] +p] < lho && ck[off[6] +p] < lho && ck[off[7] +p] < lho
										&& ck[off[8] +p] < lho && ck[off[9] +p] < lho && ck[off[10] +p] < lho
										&& ck[off[11] +p] < lho && ck[off[12] +p] < lho && ck[off[13] +p] < lho
										&& (ck[off[3] +p] < lho ? ck[off[2] +p] < lho || ck[off[14] +p] < lho
										: ck[off[14] +p] < lho && ck[off[15] +p] < lho)) {
									break test;
								}
								continue;
							}
							if (ck[off[6] +p] <= hho || ck[off[7] +p] <= hho || ck[off[8] +p] <= hho
									|| ck[off[9] +p] <= hho || ck[off[10] +p] <= hho || ck[off[11] +p] <= hho
									|| ck[off[12] +p] <= hho || ck[off[13] +p] <= hho || (ck[off[14] +p] > hho
									? ck[off[15] +p] <= hho && (ck[off[3] +p] <= hho || ck[off[4] +p] <= hho)
									: ck[off[2] +p] <= hho || ck[off[3] +p] <= hho || ck[off[4] +p] <= hho)) {
								continue;
							}
						}
					} else if (c0 < lho) {
						int c1 = ck[off[1] +p];
						if (c1 > hho) {
							int c5 = ck[off[5] +p];
							if (c5 <= hho) {
								if (c5 < lho && ck[off[6] +p] < lho && ck[off[7] +p] < lho && ck[off[8] +p] < lho
										&& ck[off[9] +p] < lho && ck[off[10] +p] < lho && ck[off[11] +p] < lho
										&& ck[off[12] +p] < lho && ck[off[13] +p] < lho && (ck[off[14] +p] < lho
										? ck[off[15] +p] < lho || ck[off[3] +p] < lho && ck[off[4] +p] < lho
										: ck[off[2] +p] < lho && ck[off[3] +p] < lho && ck[off[4] +p] < lho)) {
									break test;
								}
								continue;
							}
							if (ck[off[4] +p] <= hho || ck[off[6] +p] <= hho || ck[off[7] +p] <= hho
									|| ck[off[8] +p] <= hho || ck[off[9] +p] <= hho || ck[off[10] +p] <= hho
									|| ck[off[11] +p] <= hho || ck[off[12] +p] <= hho || (ck[off[3] +p] > hho
									? ck[off[2] +p] <= hho && (ck[off[13] +p] <= hho || ck[off[14] +p] <= hho)
									: ck[off[13] +p] <= hho || ck[off[14] +p] <= hho || ck[off[15] +p] <= hho)) {
								continue;
							}
						} else if (c1 < lho) {
							int c2 = ck[off[2] +p];
							if (c2 > hho) {
								int c6 = ck[off[6] +p];
								if (c6 <= hho) {
									if (c6 < lho && ck[off[7] +p] < lho && ck[off[8] +p] < lho
											&& ck[off[9] +p] < lho && ck[off[10] +p] < lho
											&& ck[off[11] +p] < lho && ck[off[12] +p] < lho
											&& ck[off[13] +p] < lho && ck[off[14] +p] < lho && (ck[off[15] +p] < lho
											|| ck[off[3] +p] < lho && ck[off[4] +p] < lho && ck[off[5] +p] < lho)) {
										break test;
									}
									continue;
								}
								if (ck[off[4] +p] <= hho || ck[off[5] +p] <= hho || ck[off[7] +p] <= hho
										|| ck[off[8] +p] <= hho || ck[off[9] +p] <= hho
										|| ck[off[10] +p] <= hho || ck[off[11] +p] <= hho
										|| ck[off[12] +p] <= hho || ck[off[13] +p] <= hho || ck[off[3] +p]
										<= hho && (ck[off[14] +p] <= hho || ck[off[15] +p] <= hho)) {
									continue;
								}
							} else if (c2 < lho) {
								int c3 = ck[off[3] +p];
								if (c3 > hho) {
									if (ck[off[15] +p] < lho) {
										int c7 = ck[off[7] +p];
										if (c7 <= hho) {
											if (c7 < lho && ck[off[8] +p] < lho && ck[off[9] +p] < lho
													&& ck[off[10] +p] < lho && ck[off[11] +p] < lho
													&& ck[off[12] +p] < lho && ck[off[13] +p] < lho
													&& ck[off[14] +p] < lho) {
												break test;
											}
											continue;
										}
										if (ck[off[4] +p] <= hho || ck[off[5] +p] <= hho
												|| ck[off[6] +p] <= hho || ck[off[8] +p] <= hho
												|| ck[off[9] +p] <= hho || ck[off[10] +p] <= hho
												|| ck[off[11] +p] <= hho || ck[off[12] +p] <= hho
												|| ck[off[13] +p] <= hho || ck[off[14] +p] <= hho) {
											continue;
										}
									} else if (ck[off[4] +p] <= hho || ck[off[5] +p] <= hho
											|| ck[off[6] +p] <= hho || ck[off[7] +p] <= hho
											|| ck[off[8] +p] <= hho || ck[off[9] +p] <= hho
											|| ck[off[10] +p] <= hho || ck[off[11] +p] <= hho
											|| ck[off[12] +p] <= hho || ck[off[13] +p] <= hho
											|| ck[off[14] +p] <= hho) {
										continue;
									}
								} else if (c3 < lho) {
									int c4 = ck[off[4] +p];
									if (c4 <= hho) {
										// c0 to c3 are darker. For example, if c4 to c10 are
										// darker and c11 is not, a darker c15 completes the run
										// 15, 0 to 10. If c4 is not darker, the run has to be 8 to
										// 15 plus 0 to 3.
										if (c4 < lho
												? ck[off[5] +p] < lho
												? ck[off[6] +p] < lho
												? ck[off[7] +p] < lho
												? ck[off[8] +p] < lho
												? ck[off[9] +p] < lho
												? ck[off[10] +p] < lho
												? ck[off[11] +p] < lho || ck[off[15] +p] < lho
												: ck[off[14] +p] < lho && ck[off[15] +p] < lho
												: ck[off[13] +p] < lho && ck[off[14] +p] < lho
												&& ck[off[15] +p] < lho
												: ck[off[12] +p] < lho && ck[off[13] +p] < lho
												&& ck[off[14] +p] < lho && ck[off[15] +p] < lho
												: ck[off[11] +p] < lho && ck[off[12] +p] < lho
												&& ck[off[13] +p] < lho && ck[off[14] +p] < lho
												&& ck[off[15] +p] < lho
												: ck[off[10] +p] < lho && ck[off[11] +p] < lho
												&& ck[off[12] +p] < lho && ck[off[13] +p] < lho
												&& ck[off[14] +p] < lho && ck[off[15] +p] < lho
												: ck[off[9] +p] < lho && ck[off[10] +p] < lho
												&& ck[off[11] +p] < lho && ck[off[12] +p] < lho
												&& ck[off[13] +p] < lho && ck[off[14] +p] < lho
												&& ck[off[15] +p] < lho
												: ck[off[8] +p] < lho && ck[off[9] +p] < lho
												&& ck[off[10] +p] < lho && ck[off[11] +p] < lho
												&& ck[off[12] +p] < lho && ck[off[13] +p] < lho
												&& ck[off[14] +p] < lho && ck[off[15] +p] < lho) {
											break test;
										}
										continue;
									}
									int c8 = ck[off[8] +p];
									if (c8 <= hho) {
										if (c8 < lho && ck[off[9] +p] < lho && ck[off[10] +p] < lho
												&& ck[off[11] +p] < lho && ck[off[12] +p] < lho
												&& ck[off[13] +p] < lho && ck[off[14] +p] < lho
												&& ck[off[15] +p] < lho) {
											break test;
										}
										continue;
									}
									if (ck[off[5] +p] <= hho || ck[off[6] +p] <= hho || ck[off[7] +p] <= hho
											|| ck[off[9] +p] <= hho || ck[off[10] +p] <= hho
											|| ck[off[11] +p] <= hho || ck[off[12] +p] <= hho
											|| ck[off[13] +p] <= hho || ck[off[14] +p] <= hho
											|| ck[off[15] +p] <= hho) {
										continue;
									}
								} else {
									int c7 = ck[off[7] +p];
									if (c7 <= hho) {
										if (c7 < lho && ck[off[8] +p] < lho && ck[off[9] +p] < lho
												&& ck[off[10] +p] < lho && ck[off[11] +p] < lho
												&& ck[off[12] +p] < lho && ck[off[13] +p] < lho
												&& ck[off[14] +p] < lho && ck[off[15] +p] < lho) {
											break test;
										}
										continue;
									}
									if (ck[off[4] +p] <= hho || ck[off[5] +p] <= hho || ck[off[6] +p] <= hho
											|| ck[off[8] +p] <= hho || ck[off[9] +p] <= hho
											|| ck[off[10] +p] <= hho || ck[off[11] +p] <= hho
											|| ck[off[12] +p] <= hho || ck[off[13] +p] <= hho
											|| ck[off[14] +p] <= hho || ck[off[15] +p] <= hho) {
										continue;
									}
								}
							} else {
								int c6 = ck[off[6] +p];
								if (c6 <= hho) {
									if (c6 < lho && ck[off[7] +p] < lho && ck[off[8] +p] < lho
											&& ck[off[9] +p] < lho && ck[off[10] +p] < lho
											&& ck[off[11] +p] < lho && ck[off[12] +p] < lho
											&& ck[off[13] +p] < lho && ck[off[14] +p] < lho && (ck[off[15] +p] < lho
											|| ck[off[3] +p] < lho && ck[off[4] +p] < lho && ck[off[5] +p] < lho)) {
										break test;
									}
									continue;
								}
								if (ck[off[4] +p] <= hho || ck[off[5] +p] <= hho || ck[off[7] +p] <= hho
										|| ck[off[8] +p] <= hho || ck[off[9] +p] <= hho
										|| ck[off[10] +p] <= hho || ck[off[11] +p] <= hho
										|| ck[off[12] +p] <= hho || ck[off[13] +p] <= hho
										|| ck[off[14] +p] <= hho
										|| ck[off[3] +p] <= hho && ck[off[15] +p] <= hho) {
									continue;
								}
							}
						} else {
							int c5 = ck[off[5] +p];
							if (c5 <= hho) {
								if (c5 < lho && ck[off[6] +p] < lho && ck[off[7] +p] < lho && ck[off[8] +p] < lho
										&& ck[off[9] +p] < lho && ck[off[10] +p] < lho && ck[off[11] +p] < lho
										&& ck[off[12] +p] < lho && ck[off[13] +p] < lho && (ck[off[14] +p] < lho
										? ck[off[15] +p] < lho || ck[off[3] +p] < lho && ck[off[4] +p] < lho
										: ck[off[2] +p] < lho && ck[off[3] +p] < lho && ck[off[4] +p] < lho)) {
									break test;
								}
								continue;
							}
							if (ck[off[4] +p] <= hho || ck[off[6] +p] <= hho || ck[off[7] +p] <= hho
									|| ck[off[8] +p] <= hho || ck[off[9] +p] <= hho || ck[off[10] +p] <= hho
									|| ck[off[11] +p] <= hho || ck[off[12] +p] <= hho || ck[off[13] +p] <= hho
									|| (ck[off[3] +p] > hho ? ck[off[2] +p] <= hho && ck[off[14] +p] <= hho
									: ck[off[14] +p] <= hho || ck[off[15] +p] <= hho)) {
								continue;
							}
						}
					} else {
						int c4 = ck[off[4] +p];
						if (c4 <= hho) {
							if (c4 < lho && ck[off[5] +p] < lho && ck[off[6] +p] < lho && ck[off[7] +p] < lho
									&& ck[off[8] +p] < lho && ck[off[9] +p] < lho && ck[off[10] +p] < lho
									&& ck[off[11] +p] < lho && ck[off[12] +p] < lho && (ck[off[3] +p] < lho
									? ck[off[2] +p] < lho ? ck[off[1] +p] < lho || ck[off[13] +p] < lho
									: ck[off[13] +p] < lho && ck[off[14] +p] < lho
									: ck[off[13] +p] < lho && ck[off[14] +p] < lho && ck[off[15] +p] < lho)) {
								break test;
							}
							continue;
						}
						if (ck[off[5] +p] <= hho || ck[off[6] +p] <= hho || ck[off[7] +p] <= hho
								|| ck[off[8] +p] <= hho || ck[off[9] +p] <= hho || ck[off[10] +p] <= hho
								|| ck[off[11] +p] <= hho || ck[off[12] +p] <= hho || (ck[off[3] +p] > hho
								? ck[off[2] +p] > hho ? ck[off[1] +p] <= hho && ck[off[13] +p] <= hho
								: ck[off[13] +p] <= hho || ck[off[14] +p] <= hho
								: ck[off[13] +p] <= hho || ck[off[14] +p] <= hho || ck[off[15] +p] <= hho)) {
							continue;
						}
					}
					isCorner = true;
				}
				// Both arc directions are added here; a rejected pixel never gets this far,
				// because continue jumps straight to the next x.
				out.add(new Corner(x, y, isCorner));
			}
		}
		return out;
	}

	// offsets of the 16 pixels on a circle of radius 3 around a centre pixel
	public static int[] circleOffsets(int width) {
		// With width 10 the offsets begin 30, 31, 22, 13, 3, -7. Index 0 is three rows below the
		// centre, 4 is three columns right, 8 is three rows above and 12 is three columns left.
		return new int[] {
			width*3, width*3 +1, width*2 +2, width +3,
			3, -width +3, -width*2 +2, -width*3 +1,
			-width*3, -width*3 -1, -width*2 -2, -width -3,
			-3, width -3, width*2 -2, width*3 -1
		};
	}

	/**
	 * Scores the whole array using the byte order of the running platform. A null array gives -1,
	 * the same value weightedSum gives when nothing is counted.
	 */
	public static long totalWeight(int[] q) {
		return q == null ? -1 : weightedSum(q, 0, q.length, ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder());
	}

	// skips fully transparent pixels
	public static long weightedSum(int[] q, int b, int n, boolean littleEndian) {
		if (q == null) return -1;
		int end = b +n;
		int length = q.length;
		long w = 0;
		// A negative start or count, or a range running past the end, gives -1 before anything is
		// read.
		if (b  < 0 || n < 0 || end > length) return -1;
		// Both branches read the same memory bytes. The byte whose zero skips the pixel is the low
		// byte on big-endian and the high byte on little-endian. Each of the other three bytes
		// adds max(v, 255-v), somewhere from 128 to 255; bytes 0, 255 and 128 add 255+255+128=638.
		if (!littleEndian) {
			for (int i=b; i < end; i++) {
				int c = q[i];
				if ((c &255) == 0) continue;
				int r = c >> 8& 255, g  = c >> 16 &255, a = c >>> 24;
				w += Math.max(r, 255 -r);
				w += Math.max(g, 255 -g);
				w += Math.max(a, 255 -a);
			}
		} else {
			for (int i=b; i < end; i++) {
				int c = q[i];
				if (c >>> 24 == 0) continue;
				int r = c &255, g  = c >> 8 &255, a = c >> 16 &255;
				w += Math.max(r, 255 -r);
				w += Math.max(g, 255 -g);
				w += Math.max(a, 255 -a);
			}
		}
		// A range with nothing counted, including n of 0, sums to 0 and is reported as -1, the
		// same as a bad range.
		return w <= 0 ? -1 : w;
	}

	/**
	 * Sums, over key pixels with a non-zero fourth memory byte, a per-pixel value built by
	 * RectMath.RectDistance.distance from the first three memory bytes of key and source. The scan
	 * stops as soon as the sum exceeds threshold, so any result above threshold is a partial sum
	 * that only signals no match.
	 */
	public static long matchDistance
	(int[] key, int[] source, int kx, int ky, int kl,
		int kw, int kh, int width, int height, int padding, long threshold) {
		// bn decides which bits of each int hold which memory byte. The fourth memory byte is the
		// high byte on little-endian and the low byte otherwise, and a key pixel whose fourth byte
		// is zero is skipped without reading source.
		boolean bn = ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder();
		int kr = kx +kw, kb = ky +kh, j;
		long w = 0;
		// Clamping makes threshold+1 below at least 1.
		if (threshold < 0) threshold = 0;
		// A window that does not fit inside width by height, or a null array, gives threshold+1,
		// which reads as no match in the same way as an early exit.
		if (kx < 0 || ky < 0 || kr > width || kb > height || key == null || source == null) {
			return threshold +1;
		}
		// ky and kl advance in place. key is read from index kl with kw values per row and no
		// stride, so it needs at least kl+kw*kh entries, while source is addressed with padding
		// ints per row.
		if (bn) { for (; ky < kb; ky++) { for (int x = kx; x <kr; x++) {
			j = ky *padding +x; int kv = key[kl++];
			if (kv >>>24 == 0) continue;
			int sv = source[j];
			// The innermost argument is the absolute difference of the low bytes. Its distance
			// result on bits 8 to 15 feeds the outer call on bits 16 to 23.
			w += RectMath.RectDistance.distance(kv >>16 &255, sv >>16 &255,
				RectMath.RectDistance.distance(kv >>8 &255, sv >>8 &255, Math.abs((kv &255) - (sv &255))));
			// The check runs after every pixel, so the returned value is the full sum only when it
			// is threshold or less.
			if (w > threshold) return w;
		} } } else { for (; ky < kb; ky++) { for (int x = kx; x <kr; x++) {
			j = ky *padding +x; int kv = key[kl++];
			if ((kv &255) == 0) continue;
			int sv = source[j];
			// Here the nesting starts from bits 8 to 15 and ends at the top byte, so by memory
			// byte the order runs 2, 1, 0 instead of 0, 1, 2 as in the little-endian branch.
			w += RectMath.RectDistance.distance(kv >>>24, sv >>>24,
				RectMath.RectDistance.distance(kv >>16 &255, sv >>16 &255,
				Math.abs((kv >>8 &255) - (sv >>8 &255))));
			if (w > threshold) return w;
		} } }
		return w;
	}

	public static BitSet zeroMask(int[] q) {
		// Channel 0 maps to the fourth memory byte on either byte order, so bit j is set exactly
		// where pixel j has that byte equal to zero. Null or empty input gives null.
		int[] i = extractChannel(q, 0, ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder());
		BitSet out = null;
		if (i != null) {
			int j, length = i.length;
			// BitSet rounds its capacity up to a multiple of 64 bits, so size() of the result can
			// exceed the pixel count; the bits past the last pixel stay clear.
			out = new BitSet(length);
			out.clear();
			for (j = 0; j < length; j++)
				if (i[j] == 0) out.set(j);
		} return out;
	}

	// channel 0..3 picks a single byte, 16 and any other value give a grey level
	public static int[] extractChannel(int[] q, int channel, boolean littleEndian) {
		if (q == null || q.length <= 0) return null;
		// On big-endian the switch renames the channel so that each number reaches the same memory
		// byte as on little-endian. Channel 0 is the fourth byte (bits 24 to 31 on little-endian,
		// 0 to 7 on big-endian), and 1, 2 and 3 are the first, second and third bytes.
		if (!littleEndian) {
			switch (channel) {
			case 0: channel = 1; break;
			case 1: channel = 0; break;
			case 2: channel = 3; break;
			case 3: channel = 2; break;
			case 8: channel = 16; break;
			case 16: channel = 8; break;
			}
		}
		int i, length = q.length;
		int[] out = new int[length];
		switch (channel) {
		case 0:
			for (i = 0; i < length; i++) out[i] = q[i] >>> 24;
			break;
		case 1:
			for (i = 0; i < length; i++) out[i] = q[i] &255;
			break;
		case 2:
			for (i = 0; i < length; i++) out[i] = q[i] >> 8 &255;
			break;
		case 3:
			for (i = 0; i < length; i++) out[i] = q[i] >> 16 &255;
			break;
		// On big-endian a request for channel 8 arrives here and weights memory bytes 0, 1 and 2
		// by 0.299, 0.587 and 0.114.
		case 16:
			for (i = 0; i < length; i++) {
				int c = q[i];
				out[i] = (int) ((c >> 8 &255) * 0.114F
						+ ((c >> 16 &255) * 0.587F + (c >>> 24) * 0.299F));
			}
			break;
		// On little-endian, channel 8 and any unlisted value use the same weights over memory
		// bytes 0, 1 and 2. For bytes 200, 100 and 50 the sum is 59.8+58.7+5.7=124.2, and the cast
		// truncates it to 124.
		default:
			for (i = 0; i < length; i++) {
				int c = q[i];
				out[i] = (int) ((c >> 16 &255) * 0.114F
						+ ((c >> 8 &255) * 0.587F + (c &255) * 0.299F));
			}
			break;
		}
		return out;
	}

	public static int pickBestCorner(ArrayList<Corner> corners, BitSet mask, int width) {
		// Otherwise the result is an index into the list as it stands after this call has removed
		// entries from it.
		if (corners == null || corners.size() <= 0 || mask == null) return -1;
		// The 57 offsets form a disc over rows -4 to +4 around the centre, 3, 5, 7, 9, 9, 9, 7, 5
		// and 3 pixels wide, including the centre itself. width must be the row stride used to
		// index mask.
		int[] t7x7 = new int[] {
			-width*4 -1, -width*4, -width*4 +1, -width*3 -2,
			-width*3 -1, -width*3, -width*3 +1, -width*3 +2,
			-width*2 -3, -width*2 -2, -width*2 -1, -width*2,
			-width*2 +1, -width*2 +2, -width*2 +3, -width -4,
			-width -3, -width -2, -width -1, -width,
			-width +1, -width +2, -width +3, -width +4,
			-4, -3, -2, -1,
			0, 1, 2, 3, 4,
			width -4, width -3, width -2, width -1,
			width, width +1, width +2, width +3, width +4,
			width*2 -3, width*2 -2, width*2 -1, width*2,
			width*2 +1, width*2 +2, width*2 +3,
			width*3 -2, width*3 -1, width*3,
			width*3 +1, width*3 +2, width*4 -1,
			width*4, width*4 +1
		};
		// length is mask.size(), the BitSet's capacity, so the bounds test keeps indexes inside
		// that capacity. target is reused, first as a disc counter and then as the best index.
		int size = corners.size(), target = -1, mn = 0, c, r, i=size-1, j, length = mask.size();
		BitSet arc = new BitSet(mask.size());
		arc.clear();
		// drop corners near a masked pixel, remember the positions of the rest
		while (i >= 0) {
			Corner n = corners.get(i); c = n.col; r = n.row;
			j = r *width +c;
			// target reaches 57 only when no disc pixel is masked, because a hit breaks out early.
			// Column offsets are not bounded per row, so near the left or right edge the disc
			// reaches into the neighbouring row.
			for (target = 0; target < 57; target++) {
				int p = t7x7[target] +j;
				if (p >= 0 && p < length && mask.get(p)) {
					corners.remove(i);
					break;
				}
			}
			// arc keeps the flat index of each surviving corner, which the scoring loop uses to
			// count neighbouring corners.
			if (target >= 57) arc.set(j);
			i--;
		}
		size = corners.size();
		if (size <= 0) return -1;
		if (size == 1) return 0;
		// target restarts at 0, so when no survivor has a neighbouring corner the first one is
		// returned.
		for (target = 0, mn = 0, i=0; i < size; i++) {
			Corner n = corners.get(i); c = n.col; r = n.row;
			// Edge neighbours add 4 and diagonal neighbours add 1, so a corner with corners above
			// it, to its left and at one diagonal scores 4+4+1=9. j-1 on the row above must not be
			// negative; corners from detectCorners start at row and column 3, so it never is for
			// them.
			j = r *width +c -width;
			int score = arc.get(j-1) ? 1 : 0;
			if (arc.get(j)) score += 4;
			if (arc.get(j+1)) score += 1;
			j += width;
			if (arc.get(j-1)) score += 4;
			if (arc.get(j+1)) score += 4;
			j += width;
			if (arc.get(j-1)) score += 1;
			if (arc.get(j)) score += 4;
			if (arc.get(j+1)) score += 1;
			// 20 means all eight neighbours are corners, the highest possible score, so the scan
			// stops early.
			if (score == 4 +4 +4 +4 +4) return i;
			// The strict comparison keeps the earliest index among equal scores.
			if (score <= mn) continue;
			mn = score; target = i;
		}
		return target;
	}
}
