package com.welralio.secondfrep;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class StrokeReplayer {
	public boolean cachedLayout = false;
	public final GroupMatcher callback;
	public Point cursorPoint;
	public int currentIndex;
	public ArrayList<Point> hitPoints;
	public final Paint fadePaint;
	public long lastFrameTime, elapsedTime, pendingDelay, penaltyTime;
	public boolean finished;
	public int lastIndex, startOffset, targetIndex;
	public int lastDrawnIndex, lastDrawnStroke;
	public int lastStrokeIndex, lastRotation;
	public int lastDurationKey = 0;
	public ArrayList<EventScript.InputEvent2> pendingCommands = null;
	public GestureBuilder currentGlyph = null;
	public Point lastPointer;
	public Point offsetPoint;
	public Point tempPoint;
	public int repeatCount;
	public final PointTracker pointTracker;
	public ArrayList<Integer> pendingKeys;
	public boolean hasLabel = false;
	public int stepNumber = 1;
	public int strokeCount = 0;
	public String label = "";
	public ArrayList<String> coordStrings = null;
	public final Rect clipRect;
	public final int touchRotationMode;
	public final Bitmap pointerIconA, pointerIconB;
	public float density;
	public int dotRadius;
	public final Paint whiteTextPaint, blackTextPaint;
	public final Paint hitPaint;
	public final Paint outlinePaint;
	public final Paint pointPaint, pointPaintAlt, dashPaint, linePaint;
	public final Paint greenStrokePaint, redStrokePaint, blackStrokePaint;
	public final float textBaseline;  // offset for vertical centering
	public final float textHeight;    // total text height (used for spacing)
	public Paint highlightPaint;

	public final ArrayList<SearchEntry> items = new ArrayList<SearchEntry>();
	public final Resources resources;
	public int touchCountdown;
	public int touchMode2;
	public boolean touchMode;
	public int startIndex, endIndex;
	/** 1 once prepare has set playback to start at preparedStep/preparedSubStep, else 0. */
	public int prepareState = 0;
	public int preparedStep = -1, preparedSubStep = -1;

	public StrokeReplayer(ArrayList<SearchEntry> srcItems, Resources res, 
			GroupMatcher matcher, PrefsHolder prefs, int touchFlags, float displayScale) {
		// Copy item list
		items.addAll(srcItems);
		resources = res;
		callback = matcher;
		touchMode2 = touchFlags;
		// Touch display settings
		startIndex = -1;  // start from beginning
		endIndex = -1;   // play all items
		touchCountdown = -1;  // no limit on labels
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Load pointer icon bitmaps (two overlapping sprite images)
		opts.inScaled = false;
		pointerIconA = BitmapFactory.decodeResource(res,
				R.drawable.icon_touch_pointer_a, opts);
		pointerIconB = BitmapFactory.decodeResource(res,
				R.drawable.icon_touch_pointer_b, opts);
		dotRadius = 32;

		// Compute text size based on display scaling and density
		float textSz = (displayScale > 0.0F) ? (24.0F / displayScale) : 24.0F;
		DisplayMetrics dm = res.getDisplayMetrics();
		density = (dm != null) ? dm.density : 1.5F;
		if (dm != null && dm.densityDpi >= 480) {
			textSz = (displayScale > 0.0F) ? (48.0F / displayScale) : 48.0F;
			// On high-density screens the text is doubled. dotRadius is set again from the text
			// height further on.
			dotRadius = (int) (textSz * dm.scaledDensity / 2.0F);
		}

		// White text paint (foreground label)
		whiteTextPaint = new Paint();
		whiteTextPaint.setColor(Color.WHITE);
		whiteTextPaint.setTextSize(textSz);
		whiteTextPaint.setAntiAlias(true);
		whiteTextPaint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = whiteTextPaint.getFontMetrics();
		// Half of ascent plus descent. Subtracting it from a centre y centres the text on that
		// point.
		textBaseline = (fm.ascent + fm.descent) / 2.0F;
		textHeight = fm.descent - fm.ascent;
		// The marker diameter equals the text height, so one number fits inside a marker.
		dotRadius = (int) textHeight;

		// Black text paint for drop shadow / outline effect
		blackTextPaint = new Paint();
		blackTextPaint.setColor(Color.BLACK);
		blackTextPaint.setTextSize(textSz);
		blackTextPaint.setAntiAlias(true);
		blackTextPaint.setStrokeWidth(7.0F);
		blackTextPaint.setAlpha(128);
		blackTextPaint.setStyle(Paint.Style.STROKE);  // draw outline only
		blackTextPaint.setTextAlign(Paint.Align.CENTER);

		// Hit marker paint (semi-transparent green circle)
		hitPaint = new Paint();
		hitPaint.setColor(Color.GREEN);
		hitPaint.setAntiAlias(true);
		hitPaint.setAlpha(128);  // 50% transparent

		// Fade overlay paint
		fadePaint = new Paint();
		fadePaint.setAntiAlias(true);
		fadePaint.setAlpha(0);

		// Outline border paint
		outlinePaint = new Paint();
		outlinePaint.setColor(Color.DKGRAY);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setAlpha(128);

		// Point marker paint
		pointPaint = new Paint();
		pointPaint.setColor(res.getColor(R.color.corner1, null));
		pointPaint.setAntiAlias(true);
		pointPaint.setAlpha(128);

		// Secondary point marker paint
		pointPaintAlt = new Paint();
		pointPaintAlt.setColor(res.getColor(R.color.corner_point, null));
		pointPaintAlt.setAntiAlias(true);
		pointPaintAlt.setAlpha(128);
		// Dash-line paint for trajectory
		dashPaint = new Paint();
		dashPaint.setPathEffect(new DashPathEffect(new float[] { 9, 9 }, 0));
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStrokeWidth(6.0F);
		dashPaint.setColor(Color.BLUE);
		dashPaint.setAntiAlias(true);
		dashPaint.setAlpha(128);
		// Line paint (derived from dashPaint, colored)
		linePaint = new Paint(dashPaint);
		linePaint.setColor(Color.rgb(20, 220, 220));  // cyan
		linePaint.setAlpha(128);

		// Stroke color paints
		// Green stroke
		greenStrokePaint = new Paint();
		greenStrokePaint.setColor(Color.GREEN);
		greenStrokePaint.setStyle(Paint.Style.STROKE);
		greenStrokePaint.setAlpha(128);
		greenStrokePaint.setStrokeWidth(0);
		// Red stroke
		redStrokePaint = new Paint();
		redStrokePaint.setColor(Color.rgb(255, 64, 64));
		redStrokePaint.setStyle(Paint.Style.STROKE);
		redStrokePaint.setAlpha(128);
		redStrokePaint.setStrokeWidth(0);
		// Black stroke
		blackStrokePaint = new Paint();
		blackStrokePaint.setColor(Color.BLACK);
		blackStrokePaint.setStyle(Paint.Style.STROKE);
		blackStrokePaint.setAlpha(128);
		blackStrokePaint.setStrokeWidth(3.0F);
		highlightPaint = null;  // lazy-initialized highlight
		currentIndex = -1;
		lastIndex = -1;
		startOffset = 0;
		targetIndex = -1;
		lastDrawnIndex = -1;
		lastDrawnStroke = -1;
		lastStrokeIndex = -1;
		lastRotation = 0;
		// Init touch point list
		hitPoints = new ArrayList<Point>();
		cursorPoint = null;
		lastPointer = null;
		offsetPoint = null;
		tempPoint = null;
		repeatCount = 0;
		// Read touch extra rect from preferences
		if (prefs == null) {
			clipRect = null;
			touchRotationMode = 0;
		} else {
			clipRect = ScreenCalibration.readTouchExtra(prefs);
			// Rotation mode setting
			int rot = prefs.prefs.getInt("touchrot", 0);
			if (rot == 1)           touchRotationMode = 1;
			else if (rot == 2)      touchRotationMode = 2;
			else if (rot == 3)      touchRotationMode = 3;
			else                    touchRotationMode = 0;
		}
		// Init pointer tracker and supporting lists
		pointTracker = new PointTracker();
		pendingKeys = new ArrayList<Integer>();
		hasLabel = false;
		stepNumber = 1;
		strokeCount = 0;
		label = "";
		coordStrings = new ArrayList<String>();
	}

	// Map a raw touch value of the device's x axis to the screen point
	public static void mapPointX(Point px, int touchVal, int touchMax,
			int screenW, int screenH, Rect calibRange, int rotationMode) {
		// After rotation, swap screen width/height for axis calculations
		int screenW2 = screenW;
		// In rotations 1 and 3 the device x axis runs along the screen height, so the target span
		// becomes screenH.
		if (rotationMode == 1 || rotationMode == 3) {
			screenW2 = screenH;
		}
		screenW2--;  // pixel max coordinate

		switch (rotationMode) {
			case 1: {
				// Rotation 1: inverted value goes to y
				if (calibRange == null) {
					// Integer scaling: raw value times pixel max, divided by the raw range.
					// Example: touchMax 1000, value 250, width 1080 gives 250 * 1079 / 1000 = 269.
					// touchMax must be non-zero; callers pass it only when it is above 0. The
					// product is int, so touchVal * (screen size - 1) must stay below 2^31.
					px.y = (touchMax - touchVal) * screenW2 / touchMax;
				} else {
					// Inverted axes measure from the far end, so the calibration margin taken off
					// is right, not left. The divisor must not be zero, so left + right must
					// differ from touchMax.
					int scaled = touchMax - touchVal - calibRange.right;
					px.y = scaled * screenW2 / (touchMax - calibRange.left - calibRange.right);
				}
				break;
			}
			case 2: {
				// Rotation 2: inverted value goes to x
				if (calibRange == null) {
					px.x = (touchMax - touchVal) * screenW2 / touchMax;
				} else {
					int scaled = touchMax - touchVal - calibRange.right;
					px.x = scaled * screenW2 / (touchMax - calibRange.left - calibRange.right);
				}
				break;
			}
			case 3: {
				// Rotation 3: value goes to y
				if (calibRange == null) {
					px.y = touchVal * screenW2 / touchMax;
				} else {
					int scaled = touchVal - calibRange.left;
					px.y = scaled * screenW2 / (touchMax - calibRange.left - calibRange.right);
				}
				break;
			}
			default: {
				// Rotation 0: value goes to x
				if (calibRange == null) {
					px.x = touchVal * screenW2 / touchMax;
				} else {
					int scaled = touchVal - calibRange.left;
					px.x = scaled * screenW2 / (touchMax - calibRange.left - calibRange.right);
				}
				break;
			}
		}
	}

	// Map a raw touch value of the device's y axis to the screen point
	public static void mapPointY(Point px, int touchVal, int touchMax,
			int screenW, int screenH, Rect calibRange, int rotationMode) {
		// After rotation, swap screen width/height for axis calculations
		int screenH2 = screenH;
		// In rotations 1 and 3 the device y axis runs along the screen width.
		if (rotationMode == 1 || rotationMode == 3) {
			screenH2 = screenW;
		}
		screenH2--;  // pixel max coordinate

		switch (rotationMode) {
			case 1: {
				// Rotation 1: value goes to x
				if (calibRange == null) {
					px.x = touchVal * screenH2 / touchMax;
				} else {
					int scaled = touchVal - calibRange.top;
					px.x = scaled * screenH2 / (touchMax - calibRange.top - calibRange.bottom);
				}
				break;
			}
			case 2: {
				// Rotation 2: inverted value goes to y
				if (calibRange == null) {
					px.y = (touchMax - touchVal) * screenH2 / touchMax;
				} else {
					// The inverted y case subtracts the bottom margin, mirroring the right margin
					// on x.
					int scaled = touchMax - touchVal - calibRange.bottom;
					px.y = scaled * screenH2 / (touchMax - calibRange.top - calibRange.bottom);
				}
				break;
			}
			case 3: {
				// Rotation 3: inverted value goes to x
				if (calibRange == null) {
					px.x = (touchMax - touchVal) * screenH2 / touchMax;
				} else {
					int scaled = touchMax - touchVal - calibRange.bottom;
					px.x = scaled * screenH2 / (touchMax - calibRange.top - calibRange.bottom);
				}
				break;
			}
			default: {
				// Rotation 0: value goes to y
				if (calibRange == null) {
					px.y = touchVal * screenH2 / touchMax;
				} else {
					int scaled = touchVal - calibRange.top;
					px.y = scaled * screenH2 / (touchMax - calibRange.top - calibRange.bottom);
				}
				break;
			}
		}
	}
	// Helper: draw a bitmap rotated around a pivot point
	// bmp: bitmap to draw
	// paint: alpha/color filter
	// pivot: position the bitmap is drawn at
	// rotIdx: rotation index (maps into ROTATION_ANGLES array)
	public static final void drawRotatedBitmap(Canvas canvas, Bitmap bmp, Paint paint,
			Point pivot, int rotIdx) {
		Matrix mat = new Matrix();
		// Rotate around (15, 1) in bitmap coordinates
		mat.postRotate(ROTATION_ANGLES[rotIdx], 15.0F, 1.0F);
		// Translate so (15, 1) of the bitmap lies on the pivot
		mat.postTranslate(pivot.x - 15, pivot.y - 1);
		canvas.drawBitmap(bmp, mat, paint);
	}

	// Draw a labeled icon with optional text below it
	// canvas: target canvas
	// width, height: viewport dimensions
	// label: optional label string (null to skip)
	// icon: drawable to render
	// cx, cy: center position of icon
	// outlinePaint, textPaint: paint objects for text outline and fill
	// lineOffset: vertical line offset for text
	// style: style/rotation flags
	public static void drawLabelIcon(Canvas canvas, int width, int height,
			String label, Drawable icon, int cx, int cy,
			Paint outlinePaint, Paint textPaint, int lineOffset, int style) {
		if (canvas == null || icon == null) return;
		if (outlinePaint == null || textPaint == null) return;

		// Adjust cy by line offset (accounts for multi-line text)
		int adjustedY = cy;
		if (lineOffset > 0) {
			Paint.FontMetrics fm = outlinePaint.getFontMetrics();
			int lineH = (int) (fm.descent - fm.ascent + 0.5F);
			adjustedY = cy + lineOffset * lineH;
		}

		// Compute icon bounds centered at adjustedY
		int iconW = icon.getIntrinsicWidth();
		int iconH = icon.getIntrinsicHeight();
		int left = cx - iconW / 2;
		int top = adjustedY - iconH / 2;

		// Clamp bounds to viewport
		if (left + iconW > width) left = width - iconW;
		// The left/top clamp runs after the right/bottom one, so an icon larger than the view is
		// pinned at 0.
		if (left < 0) left = 0;
		if (top + iconH > height) top = height - iconH;
		if (top < 0) top = 0;

		// Draw the icon
		icon.setBounds(left, top, left + iconW, top + iconH);
		icon.draw(canvas);

		// Draw label text below icon
		if (label != null && label.length() > 0) {
			// The label starts two-thirds of the icon height below the centre, overlapping the
			// icon's lower part.
			int textY = adjustedY + 2*icon.getIntrinsicHeight()/3;
			// Draw shadow (outline)
			drawAlignedText(canvas, width, height, label, cx,
					textY, outlinePaint, null, true, 0, style);
			// Draw foreground text on top
			drawAlignedText(canvas, width, height, label, cx,
					textY, textPaint, null, true, 0, style);
		}
	}

	// Draw text at the given position (convenience wrapper)
	public static void drawText(Canvas canvas, int width, int height,
			String text, int cx, int cy, Paint paint, Paint bgPaint,
			boolean clamp, int style) {
		drawAlignedText(canvas, width, height, text, cx, cy, paint, bgPaint,
				clamp, 0, style);
	}

	// Draw aligned text with optional background, clamping, and rotation
	public static void drawAlignedText(Canvas canvas, int width, int height,
			String text, int cx, int cy, Paint paint, Paint bgPaint,
			boolean clamp, int lineOffset, int style) {
		if (canvas == null || text == null || text.length() == 0
				|| paint == null) {
			return;
		}
		Paint.FontMetrics fm = paint.getFontMetrics();
		float textWidth = paint.measureText(text);
		Rect textRect = new Rect();
		// Text bounds rect (at 0,0)
		textRect.set(0, 0,
				(int) (textWidth + 0.5F),
				(int) (fm.descent - fm.ascent + 0.5F));

		int textX = cx;
		int textY = cy;
		// Adjust Y by offset (accounts for multi-line)
		if (lineOffset > 0) {
			int lineH = (int) (fm.descent - fm.ascent + 0.5F);
			// Style 2 draws rotated, so extra lines stack upward, not downward.
			textY = cy + lineOffset * lineH * (style == 2 ? -1 : 1);
		}

		// Compute text alignment offset
		if (paint.getTextAlign() == Paint.Align.CENTER) {
			// Center-aligned: apply clamping then offset
			if (clamp) {
				float half = textWidth / 2.0F;
				if (textX + half > width) {
					// Centre-aligned text is moved so that both halves stay in the view. If the
					// text is wider than the view, the left clamp runs last and wins.
					textX = width - (int) (half + 0.5F);
				}
				if (textX - half < 0.0F) {
					textX = (int) half;
				}
			}
			textRect.offsetTo((int) (textX - textWidth / 2.0F), 0);
		} else if (paint.getTextAlign() == Paint.Align.RIGHT) {
			// Right-aligned
			if (clamp) {
				int rx = textX;
				if (rx > width) rx = width;
				if (rx - textWidth < 0.0F) rx = (int) (textWidth + 0.5F);
				textRect.offsetTo((int) (rx - textWidth), 0);
				textX = rx;
			} else {
				textRect.offsetTo((int) (textX - textWidth), 0);
			}
		} else {
			// Left-aligned (default)
			if (clamp) {
				if (textX + textWidth > width) textX = width - (int) (textWidth + 0.5F);
				if (textX < 0) textX = 0;
			}
			textRect.offsetTo(textX, 0);
		}

		// Apply Y clamping (with rotation variant)
		boolean rotated = false;
		// With clamping off, any style other than 0 takes the rotated path.
		if (style != 2 && (clamp || style == 0)) {
			// Normal orientation
			if (clamp) {
				if (textY + fm.descent > height) {
					textY = height - (int) (fm.descent + 0.5F);
				}
				if (textY + fm.ascent < 0.0F) {
					textY = (int) (-fm.ascent + 0.5F);
				}
			}
			textRect.offset(0, (int) (textY + fm.ascent));
		} else {
			// Rotated text: clamp using the flipped metrics
			if (clamp) {
				// For style 2 the text is turned around, so ascent and descent swap roles in the
				// clamp.
				if (textY - fm.ascent > height) {
					textY = height - (int) (-fm.ascent + 0.5F);
				}
				if (textY - fm.descent < 0.0F) {
					textY = (int) (fm.descent + 0.5F);
				}
			}
			textRect.offset(0, (int) (textY + fm.ascent));
			// Apply rotation via canvas transform
			canvas.save();
			canvas.rotate(FileUtils.rotationToDegrees(style), textRect.centerX(),
					textRect.centerY());
			rotated = true;
		}

		// Draw background rectangle if provided
		if (bgPaint != null) {
			canvas.drawRect(textRect, bgPaint);
		}
		// Draw the text
		canvas.drawText(text, textX, textY, paint);
		// Undo rotation if applied
		if (rotated) {
			canvas.restore();
		}
	}

	// Collect the first touch positions (within 300ms) of the given entries
	// matcher: GroupMatcher for event processing
	// screenW, screenH: screen dimensions (for scaling)
	// rotationMode: touch rotation setting (swaps axis mapping)
	// calibRange: optional calibration rect
	public static ArrayList<Point> collectStrokePoints(boolean cacheMode,
			ArrayList<SearchEntry> srcItems, GroupMatcher matcher,
			int screenW, int screenH, int rotationMode, Rect calibRange) {
		// Count basic entries with extra data
		int videoCount = 0;
		int count = srcItems.size();
		for (int i = 0; i < count; i++) {
			SearchEntry entry = (SearchEntry) srcItems.get(i);
			if (entry != null && entry.isBasic() && entry.extraInfo != null) {
				videoCount++;
			}
		}
		// Bail if there are none
		if (videoCount <= 0) return null;
		ArrayList<Point> result = new ArrayList<Point>();
		// Keys of the touches with a known first point
		ArrayList<Integer> touchIds = new ArrayList<Integer>();
		PointTracker ptTracker = new PointTracker();
		ArrayList<EventScript.InputEvent2> eventList = new ArrayList<EventScript.InputEvent2>();
		Point tempPt = null;
		long elapsedMs = 0L;      // total elapsed time
		int histStrokeCount = 0;

		count = srcItems.size();
		for (int i = 0; i < count; i++) {
			SearchEntry entry = (SearchEntry) srcItems.get(i);
			// Skip non-basic or missing info
			if (entry == null || !entry.isBasic()) continue;
			RecordTable.IdRange qi = entry.extraInfo;
			if (qi == null) continue;
			byte[] cmdData = qi.buf;

			// Shape data is used when there is no event data, or when cacheMode prefers it. An
			// entry with neither is passed to GestureBuilder.fromBytes(null) and skipped if that
			// gives null.
			if (cmdData == null || (qi.abuf != null && cacheMode)) {
				// Shape data: first point of each stroke
				GestureBuilder sd = GestureBuilder.fromBytes(qi.abuf);
				if (sd == null) continue;
				if (sd.strokes == null || sd.strokes.size() <= 0) continue;

				// Walk each stroke group
				int grpCount = sd.strokes.size();
				for (int sIdx = 0; sIdx < grpCount; sIdx++) {
					GestureBuilder.StrokeGroup grp = (GestureBuilder.StrokeGroup) sd.strokes.get(sIdx);
					if (grp == null || (grp.kind & 1) == 0) continue;
					List strkList = grp.strokes;
					if (strkList == null) continue;
					// Stop at 300ms cutoff
					if (grp.start > 300L) {
						break;
					}
					for (int s = 0; s < strkList.size(); s++) {
						GestureBuilder.PointStroke strk = (GestureBuilder.PointStroke) strkList.get(s);
						if (strk == null || strk.start > 300L
								|| touchIds.contains(s)) continue;
						tempPt = ptTracker.startPoints.get(s);
						int touchW = screenW - 1;  // max x
						int touchH = screenH - 1;  // max y
						if (strk.pointCount <= 0) continue;
						// Fill first point at index 0
						strk.getPoint(0, touchW, touchH, tempPt);
						// Discard negative coordinates
						if (tempPt.x < 0 || tempPt.y < 0) continue;
						touchIds.add(s);
					}
					if (grp.end > 300L) {
						break;
					}
				}
			} else if (matcher != null && new EventScript(cmdData).readEvents(eventList) > 0
					&& eventList.size() > 0) {
				// Apply coordinate data to matcher
				matcher.applyData(entry.extraInfo.devIds);
				int evSize = eventList.size();
				for (int j = 0; j < evSize; j++) {
					EventScript.InputEvent2 ev = (EventScript.InputEvent2) eventList.get(j);

					// Sync events carry the time advance. elapsedMs is shared across entries, so
					// the 300 ms window spans the whole list, not each entry.
					if (ev.isSyncKey()) {
						// Use delay as time advance
						if (elapsedMs >= 0L) {
							elapsedMs += ev.delay;
						}
						if (elapsedMs > 300L) {
							break;
						}
					} else if (ev.isDelayable(0)) {
						histStrokeCount++;
						// The third delayable event in a row ends the first touch. Setting
						// elapsedMs past 300 stops the scan of every later entry too.
						if (histStrokeCount == 3) {
							ptTracker.currentPoints.resetKey(ev.devid);
							if (elapsedMs >= 0L) {
								elapsedMs = 99999L;
								break;
							}
						}
					} else {
						// Build tracking key: (keyVal << 16 | devid)
						int trackKey = ptTracker.getKeyValue(ev.devid) << 16;
						trackKey = ev.devid | trackKey;
						boolean alreadyTracked = touchIds.contains(trackKey);
						boolean moved = false;
						if (ev.type == 3) {
							// Absolute pointer position
							tempPt = ptTracker.startPoints.getByKey(ev.devid);
							SparseArray<Point> coordMap =
									matcher.pointMap;
							Point maxPt = null;
							if (coordMap != null) {
								maxPt = coordMap.get(ev.devid);
							}
							short code = ev.code;
							if (code == 47) {
								ptTracker.setKeyValue(ev.value, ev.devid);
							} else if (code == 57) {
								SparseIntArray flagMap = matcher.flagMap;
								if (flagMap != null && (flagMap.get(ev.devid, 0) & 4) != 0) {
									ptTracker.setKeyValue(ev.value, ev.devid);
								}
							} else if (code == 1 || code == 54) {
								// Once a touch key is recorded its first point is fixed. Later
								// moves of the same touch are ignored.
								if (!alreadyTracked) {
									if (maxPt != null && maxPt.y > 0) {
										// Map Y coordinate
										mapPointY(tempPt, ev.value,
												maxPt.y, screenW, screenH,
												calibRange, rotationMode);
									} else {
										// Without an axis maximum from the device data, the raw
										// value is used as a screen coordinate.
										tempPt.y = ev.value;
									}
									moved = true;
								}
							} else if (code == 0 || code == 53) {
								if (!alreadyTracked) {
									if (maxPt != null && maxPt.x > 0) {
										mapPointX(tempPt, ev.value,
												maxPt.x, screenW, screenH,
												calibRange, rotationMode);
									} else {
										tempPt.x = ev.value;
									}
									moved = true;
								}
							}
						}
						// Advance elapsed time by this event's delay
						if (elapsedMs >= 0L) {
							elapsedMs += ev.delay;
						}
						if (elapsedMs > 300L) {
							histStrokeCount = 0;
							break;
						}
						// If a point was set, add it to the tracking list
						if (moved && !touchIds.contains(trackKey)
								&& tempPt.x >= 0 && tempPt.y >= 0) {
							touchIds.add(trackKey);
						}
						histStrokeCount = 0;
					}
				}
				// Stop after the 300ms cutoff
				if (elapsedMs > 300L) break;
			}
		}

		// Collect first-point coordinates from all tracked touches
		int pointCount = touchIds.size();
		for (int idx = 0; idx < pointCount; idx++) {
			int k = ((Integer) touchIds.get(idx)).intValue();
			Point src = ptTracker.startPoints.get(k);
			// Create a copy (don't hold reference to tracker point)
			result.add(new Point(src));
		}

		// Clear temporary lists
		eventList.clear();
		ptTracker.clear();
		return result;
	}

	// Angle-to-rotation-index mapping
	// Each index represents 11.25 degree increments (32 total steps)
	public static final float[] ROTATION_ANGLES = {
		 0.0F,  11.25F,  22.5F,  33.75F,  45.0F,  56.25F,  67.5F,  78.75F,
		90.0F, 101.25F, 112.5F, 123.75F, 135.0F, 146.25F, 157.5F, 168.75F,
	   180.0F, 191.25F, 202.5F, 213.75F, 225.0F, 236.25F, 247.5F, 258.75F,
	   270.0F, 281.25F, 292.5F, 303.75F, 315.0F, 326.25F, 337.5F, 348.75F
	};

	// Compute 32-step rotation index from a 2D vector (dx, dy)
	public static int angleToIndex(int dx, int dy) {
		// A zero vector has no direction and maps to index 0, pointing up.
		if (dx == 0 && dy == 0) return 0;
		// Compute angle in degrees
		double angle = 90.0 - Math.toDegrees(Math.atan2(-dy, dx));
		if (angle < 0.0) {
			angle += 360.0;
		}
		// Round half up with bias of 5.625 (half of 11.25)
		int idx = (int) ((angle + 5.625) / 11.25);
		if (idx >= 32) {
			idx -= 32;
		}
		return idx;
	}

	// Calculate total playback duration of a single SearchEntry
	// Returns 0 if entry is not visible or has no playable content
	public static long getItemDuration(SearchEntry entry) {
		long duration = 0L;
		if (entry == null || !entry.isVisible()) return duration;

		if (entry.isBasic()) {
			// Basic SearchEntry: enter delay plus duration
			if (entry.extraInfo != null) {
				// With flag 16 the entry's delay is not counted. The same flag skips the delay in
				// playback and in range building.
				if (entry.isFlag16()) {
					return entry.extraInfo.recTime;
				}
				duration = entry.extraInfo.recTime + entry.extraInfo.startTime;
			}
			return duration;
		}
		if (entry.isMediaItem()) {
			ControlTable.Control item = entry.item;
			if (item != null) {
				switch (item.type) {
					case 0:
					case 17:
						// Base timeout only
						return item.timeout;
					case 1:
						// Timeout + tap time + extra time
						return item.timeout
								+ (item.hasFlag(0x08) ? item.readIntKey("imagetapms:") : 0)
								+ (item.hasFlag(0x02) ? item.getMs(true) : 0);
					case 7:
						// Timeout x repeat count
						return entry.displayMode * item.timeout;
					case 8:
					case 19:
						// No duration
						return 0L;
					case 12: {
						if (item.hasFlag(0x10)) {
							// One step per coordinate plus two
							int total = entry.displayMode * item.timeout;
							int coords = CommandEvaluator.countCoords(
									item.readKey("coords:"));
							// Example: 2 coordinates, displayMode 1 and timeout 400 give (2 + 2) *
							// 400 = 1600.
							return (coords + 2) * total;
						}
						return entry.displayMode * item.timeout;
					}
					case 22:
						// Tap time + extra time
						return (item.hasFlag(0x08) ? item.readIntKey("imagetapms:") : 0)
								+ (item.hasFlag(0x10) ? item.getMs(true) : 0);
					default: {
						// Generic fallback: timeout x (repeat count - 1)
						int displayCount = entry.displayMode - 1;
						if (displayCount <= 0) return 0L;
						return displayCount * item.timeout;
					}
				}
			}
		}
		return duration;
	}

	// Find the index of the first range whose lastTime is not before timePos.
	// Returns last index if not found.
	public static int findRangeIndex(ArrayList<StrokeSpan> ranges, long timePos) {
		if (ranges == null || ranges.size() < 1 || timePos < 0L) return -1;
		int n = ranges.size();
		for (int i = 0; i < n; i++) {
			StrokeSpan r = (StrokeSpan) ranges.get(i);
			if (r != null && timePos <= r.lastTime) {
				return i;
			}
		}
		// A time after every range maps to the last range. A negative time, or an empty or null
		// list, gives -1.
		return ranges.size() - 1;
	}

	// Find the range containing the time position; near its boundary move
	// to the neighbour in the chosen direction
	// ranges: list of StrokeSpan
	// timePos: target time position
	// preferNext: if true, move to the next range past the midpoint,
	//             else to the previous one before the midpoint
	public static int findNearestRange(ArrayList<StrokeSpan> ranges,
			long timePos, boolean preferNext) {
		if (ranges == null || ranges.size() < 1 || timePos < 0L) return -1;
		int n = ranges.size();
		for (int i = 0; i < n; i++) {
			StrokeSpan r = (StrokeSpan) ranges.get(i);
			if (r == null) continue;
			// Skip ranges starting after our time
			if (r.startTime > timePos) continue;
			// Skip ranges ending before our time
			if (r.lastTime < timePos) continue;

			int idx = i;
			// Example: range 1000..2000, so mid is 1500. At 1600 with preferNext the result is i +
			// 1, if there is a next range. At 1400 without it the result is i - 1, if i > 0.
			long mid = (r.startTime + r.lastTime) / 2L;
			if (preferNext) {
				if (timePos >= mid && i < n - 1) {
					idx = i + 1;
				}
			} else if (timePos <= mid && i > 0) {
				idx = i - 1;
			}
			return idx;
		}
		// A time in no range, such as a gap between spans, falls back to the last index.
		return ranges.size() - 1;
	}

	// Build list of time-range segments from shape data
	// A span is closed at each stroke group without the 0x1000 flag
	public static ArrayList<StrokeSpan> buildRanges(
			ArrayList<SearchEntry> srcItems, Point apertureSize) {
		// Count entries with shape data
		int videoCount = 0;
		int count = srcItems.size();
		for (int i = 0; i < count; i++) {
			SearchEntry entry = (SearchEntry) srcItems.get(i);
			if (entry == null || !entry.isBasic()) continue;
			if (entry.extraInfo == null || entry.extraInfo.abuf == null) {
				continue;
			}
			videoCount++;
		}
		// Bail if there are none
		if (videoCount <= 0) return null;
		ArrayList<StrokeSpan> spanList = new ArrayList<StrokeSpan>();
		long globalTime = 0L;
		int prevEnd = 0;           // previous group end time
		int spanGroupOffset = -1;  // start offset of the first group in span
		StrokeSpan currentSpan = new StrokeSpan(0L, 0L);
		int spanFirstGroup = -1;
		int spanFirstStroke = -1;
		int spanFlags = 0;

		for (int i = 0; i < count; i++) {
			SearchEntry entry = (SearchEntry) srcItems.get(i);
			// Accumulate duration for entries without shape data
			if (entry == null || !entry.isBasic() || entry.extraInfo == null
					|| entry.extraInfo.abuf == null) {
				// Entries without shape data still take up playback time, so spans keep their
				// place on the global clock.
				globalTime += getItemDuration(entry);
				// prevEnd is local to one entry's shape timeline, so it is reset when another
				// entry comes between.
				prevEnd = 0;
				continue;
			}
			// Add entry enter time for stroke entries
			if (!entry.isFlag16()) {
				globalTime += (long) entry.extraInfo.startTime;
			}
			// Parse shape data
			GestureBuilder shapeData = GestureBuilder.fromBytes(entry.extraInfo.abuf);
			if (shapeData == null) continue;
			if (shapeData.strokes == null || shapeData.strokes.size() <= 0) continue;

			// Walk stroke groups
			int grpCount = shapeData.strokes.size();
			for (int g = 0; g < grpCount; g++) {
				GestureBuilder.StrokeGroup grp = (GestureBuilder.StrokeGroup) shapeData.strokes.get(g);
				if (grp == null) continue;

				// Initialize group offset
				if (spanGroupOffset < 0) {
					// Offset of the span's first group from the previous group's end, in local
					// time. It is added to globalTime as the span's endTime.
					spanGroupOffset = grp.start - prevEnd;
				}
				// Groups flagged 0x2000 add to the previous flags
				if ((grp.kind & 0x2000) != 0) {
					// Groups flagged 0x2000 merge their low two kind bits into the span's flags.
					// Other groups replace them.
					spanFlags |= grp.kind & 0x03;
				} else {
					// A group starting before the previous end means the local clock restarted, so
					// the gap is measured from zero.
					if (grp.start < prevEnd) {
						prevEnd = 0;
					}
					spanFlags = grp.kind & 0x03;
				}
				// Track group/stroke indices for span boundaries
				if (spanFirstGroup < 0) {
					spanFirstGroup = i;
				}
				if (spanFirstStroke < 0) {
					spanFirstStroke = g;
				}
				// Add bounds of the strokes
				if (apertureSize != null && (grp.kind & 0x01) != 0) {
					List<GestureBuilder.PointStroke> strokes = grp.strokes;
					if (strokes != null) {
						Rect pr = new Rect();
						Iterator<GestureBuilder.PointStroke> it = strokes.iterator();
						while (it.hasNext()) {
							GestureBuilder.PointStroke ps = it.next();
							if (ps == null) continue;

							// Clip to aperture bounds (-1 max)
							int gapX = apertureSize.x - 1;
							int gapY = apertureSize.y - 1;
							if (ps.xs == null || ps.xs.length <= 0
									|| gapX <= 0 || gapY <= 0) continue;
							// Compute bounding box of the points
							int pc = ps.pointCount;
							if (pc > ps.xs.length) {
								pc = ps.xs.length;
							}
							float cx = gapX;
							float cy = gapY;
							// Stroke points are in units of the aperture. For example x 0.5 with
							// an aperture width of 1080 becomes 0.5 * 1079 = 539 px.
							float minX = ps.xs[0];
							float minY = ps.ys[0];
							float maxX = minX;
							float maxY = minY;
							for (int i2 = 1; i2 < pc; i2++) {
								float vx = ps.xs[i2];
								if (vx < minX) {
									minX = vx;
								} else if (maxX < vx) {
									maxX = vx;
								}
								vx = ps.ys[i2];
								if (vx < minY) {
									minY = vx;
								} else if (maxY < vx) {
									maxY = vx;
								}
							}
							// Scale to pixel coordinates and clip
							pr.set((int) (minX * cx), (int) (minY * cy),
									(int) (maxX * cx), (int) (maxY * cy));
							if (pr.left < 0) {
								pr.left = 0;
							} else if (pr.left > gapX) {
								pr.left = gapX;
							}
							if (pr.right < 0) {
								pr.right = 0;
							} else if (pr.right > gapX) {
								pr.right = gapX;
							}
							if (pr.top < 0) {
								pr.top = 0;
							} else if (pr.top > gapY) {
								pr.top = gapY;
							}
							if (pr.bottom < 0) {
								pr.bottom = 0;
							} else if (pr.bottom > gapY) {
								pr.bottom = gapY;
							}
							// Expand span bounds rect
							if (currentSpan.bounds != null) {
								// -1 marks a bounds edge that has not been set yet, the value
								// StrokeSpan starts with.
								if (currentSpan.bounds.left == -1) {
									// First rect in span: initialize
									currentSpan.bounds.left = pr.left;
									currentSpan.bounds.right = pr.right;
								} else {
									// Union with existing bounds
									if (currentSpan.bounds.left > pr.left) {
										currentSpan.bounds.left = pr.left;
									}
									if (currentSpan.bounds.right < pr.right) {
										currentSpan.bounds.right = pr.right;
									}
								}
								if (currentSpan.bounds.top == -1) {
									currentSpan.bounds.top = pr.top;
									currentSpan.bounds.bottom = pr.bottom;
								} else {
									if (currentSpan.bounds.top > pr.top) {
										currentSpan.bounds.top = pr.top;
									}
									if (currentSpan.bounds.bottom < pr.bottom) {
										currentSpan.bounds.bottom = pr.bottom;
									}
								}
							}
						}
					}
				}
				// Groups without 0x1000 close the current span
				boolean isNewSpan = (grp.kind & 0x1000) == 0;
				if (isNewSpan) {
					int groupDuration = grp.end - prevEnd;
					// Clamp offset if missing
					if (spanGroupOffset < 0) {
						spanGroupOffset = 0;
					}
					// Set span end with offset + accumulated time
					currentSpan.endTime = spanGroupOffset + globalTime;
					// Accumulate this group's duration into global
					globalTime += groupDuration;
					// Fill remaining span fields
					currentSpan.firstStrokeIndex = spanFirstGroup;
					currentSpan.startIndex = spanFirstStroke;
					currentSpan.lastStrokeIndex = i;
					currentSpan.endIndex = g;
					currentSpan.flags = spanFlags;
					currentSpan.lastTime = globalTime;
					// Finalize and add span, start next one
					spanList.add(currentSpan);
					prevEnd = grp.end;
					// The next span starts where this one ended. Its endTime is -1 until it
					// closes.
					currentSpan = new StrokeSpan(globalTime, -1L);
					spanGroupOffset = -1;
					spanFirstGroup = -1;
					spanFirstStroke = -1;
				}
			}
		}

		return spanList;
	}

	// Build list of time-range segments by walking all events, detecting
	// touch start/end boundaries
	public static ArrayList<StrokeSpan> buildTimeRanges(
			ArrayList<SearchEntry> srcItems, GroupMatcher matcher) {
		// Count valid entries
		int videoCount = 0;
		int count = srcItems.size();
		for (int i = 0; i < count; i++) {
			SearchEntry entry = (SearchEntry) srcItems.get(i);
			if (entry == null || !entry.isBasic()) continue;
			if (entry.extraInfo == null) continue;
			videoCount++;
		}
		// Bail if no valid entries
		if (videoCount <= 0) return null;

		ArrayList<StrokeSpan> spanList = new ArrayList<StrokeSpan>();
		PointTracker tracker = new PointTracker();
		ArrayList<EventScript.InputEvent2> eventList = new ArrayList<EventScript.InputEvent2>();
		long globalTime = 0L;
		StrokeSpan span = new StrokeSpan(0L, 0L);
		long lastEventTime = 0L;
		boolean closeSpan = false;
		int resetCount = 0;
		int delayMode = 0;

		count = srcItems.size();
		for (int i = 0; i < count; i++) {
			SearchEntry entry = (SearchEntry) srcItems.get(i);
			// Entry without events: close current span if pending, add duration
			if (entry == null || !entry.isBasic() || entry.extraInfo == null) {
				// Flush pending close
				if (closeSpan) {
					if (span.isComplete()) {
						spanList.add(span);
					}
					closeSpan = false;
				}
				// Start new span from the last event time
				span = new StrokeSpan(lastEventTime, globalTime);
				if (entry != null && entry.isMediaItem() && entry.item != null) {
					// A media control item moves the next span's start to its own start time.
					lastEventTime = globalTime;
				}
				globalTime += getItemDuration(entry);
				continue;
			}

			// Add entry enter time
			if (!entry.isFlag16()) {
				globalTime += (long) entry.extraInfo.startTime;
			}
			// Parse event data
			if (new EventScript(entry.extraInfo.buf).readEvents(eventList) <= 0) continue;
			if (eventList.size() <= 0) continue;

			// Apply coordinate data
			matcher.applyData(entry.extraInfo.devIds);
			int evCount = eventList.size();
			for (int evIdx = 0; evIdx < evCount; evIdx++) {
				EventScript.InputEvent2 ev = (EventScript.InputEvent2) eventList.get(evIdx);
				long preEventTime = globalTime;
				long postEventTime = ev.delay + globalTime;
				lastEventTime = preEventTime;

				if (ev.isDelayable(delayMode)) {
					span.extend(i, postEventTime, evIdx);
					resetCount++;
					// Enough resets: the span may end here
					if ((resetCount >= 3) || (delayMode == 1
							&& resetCount >= 2)) {
						closeSpan = ev.type == 0 && ev.code == 0
								&& ev.value == 0;
						// Reset pointer tracker for this key
						tracker.currentPoints.resetKey(ev.devid);
					}
					short evType = ev.type;
					if ((evType != 1 || ev.value != 0)
							&& (evType != 4 || ev.code == 4 && ev.value == 1)) {
						if (evType != 0) {
							delayMode = 0;
						}
					} else {
						// A key release, or a type 4 event other than code 4 with value 1,
						// switches to the shorter two-event close rule.
						delayMode = 1;
					}
				} else {
					// Flush pending close if needed
					if (closeSpan) {
						if (span.isComplete()) {
							spanList.add(span);
						}
						span = new StrokeSpan(preEventTime, postEventTime);
						closeSpan = false;
					}
					if (ev.isSyncKey()) {
						span.extend(i, postEventTime, evIdx);
					} else if (delayMode <= 0 && (ev.type == 4 || ev.type == 5)) {
						span.extend(i, postEventTime, evIdx);
					} else {
						boolean trackPos = ev.isXAxis();
						// Accumulate bounds from touch positions
						Rect r = span.bounds;
						if (trackPos) {
							int val = ev.value;
							span.extend(i, postEventTime, evIdx);
							if (r.left == -1) {
								r.right = val;
								r.left = val;
							} else {
								// Union with the unchanged other edge grows only the x extent.
								r.union(val, r.top);
							}
						} else if (ev.isYAxis()) {
							int val = ev.value;
							span.extend(i, postEventTime, evIdx);
							if (r.top == -1) {
								r.bottom = val;
								r.top = val;
							} else {
								r.union(r.left, val);
							}
						} else {
							span.extend(i, postEventTime, evIdx);
						}

						// Set flags based on event type
						short evType = ev.type;
						if (evType == 1) {
							// Key event outside codes 320..335
							short keyCode = ev.code;
							// Key codes 320..335 do not set the key flag. A span with only those
							// events has flags 0, so isComplete rejects it.
							if (keyCode < 320 || keyCode > 335) {
								span.flags |= 0x01;
							}
						} else if (evType == 2) {
							// Relative movement
							span.flags |= 0x02;
						} else if (evType == 3) {
							// Absolute position
							span.flags |= 0x04;
							// Set anchor point from coordinate map
							SparseArray<Point> coordMap = matcher.pointMap;
							if (coordMap != null) {
								Point maxPt = (Point) coordMap.get(ev.devid);
								if (span.anchor == null) {
									// The anchor is the first absolute device's axis maximum.
									// scaleBounds uses it to turn raw bounds into screen pixels.
									span.anchor = maxPt;
								}
							}
						} else if (evType == 5) {
							// Switch event
							span.flags |= 0x10;
						}
						resetCount = 0;
						delayMode = 0;
					}
				}
				globalTime = postEventTime;
			}
		}

		// Final flush of pending close range
		if ((closeSpan || resetCount > 0) && span.isComplete()) {
			spanList.add(span);
		}

		// Clean up
		eventList.clear();
		tracker.clear();
		return spanList;
	}

	// StrokeSpan: time-range segment with optional bounding box and anchor point
	public static final class StrokeSpan {
		public int endIndex;           // end index within segment
		public int startIndex;         // start index within segment
		public int lastStrokeIndex;    // last item index
		public int firstStrokeIndex;   // first item index
		public int flags;              // flag bitmask
		public final long startTime;
		public long endTime;
		public long lastTime;
		public final Rect bounds;      // bounding box of the span
		public Point anchor;

		public StrokeSpan(long ms, long hitTime) {
			endIndex = -1;
			startIndex = -1;
			lastStrokeIndex = -1;
			firstStrokeIndex = -1;
			flags = 0;
			startTime = ms;
			endTime = hitTime;
			lastTime = -1L;
			bounds = new Rect(-1, -1, -1, -1);
			anchor = null;
		}

		// Check that all four edges of a Rect are non-negative
		public static boolean isValidRect(Rect rect) {
			return rect != null && rect.left >= 0 && rect.top >= 0
					&& rect.right >= 0 && rect.bottom >= 0;
		}

		// Expand this segment to include the given item/time/event indices
		// strokeIndex: item index
		// ms: time at this event boundary
		// subIndex: event index within the item
		public final void extend(int strokeIndex, long ms, int subIndex) {
			// The first extend sets the span's start indices and endTime. Every extend moves the
			// last indices and lastTime.
			if (firstStrokeIndex < 0 || startIndex < 0) {
				firstStrokeIndex = strokeIndex;
				startIndex = subIndex;
				endTime = ms;
			}
			lastStrokeIndex = strokeIndex;
			endIndex = subIndex;
			lastTime = ms;
		}

		// Return true if this segment has enough info to be usable
		public final boolean isComplete() {
			// flags 0 means the span holds no key, movement, position or switch event. Such spans
			// are never added.
			return flags != 0 && startTime >= 0L
					&& firstStrokeIndex >= 0 && lastStrokeIndex >= 0
					&& startIndex >= 0 && endIndex >= 0;
		}

		public final void scaleBounds(Rect out, int screenW, int screenH) {
			if (out == null) return;
			// When an anchor is set (from absolute digitizer), scale by screen/anchor
			if (anchor == null || anchor.x <= 0 || anchor.y <= 0) {
				// No anchor or invalid anchor: use raw bounds
				out.set(bounds);
			} else {
				// Scale each edge: raw * screenDim / anchorDim
				out.set(
						bounds.left * screenW / anchor.x,
						bounds.top * screenH / anchor.y,
						bounds.right * screenW / anchor.x,
						bounds.bottom * screenH / anchor.y);
			}

			// Clamp to valid screen range
			int maxX = screenW;
			if (out.left < 0) {
				out.left = 0;
			} else if (out.left > maxX) {
				out.left = maxX;
			}
			if (out.right < 0) {
				out.right = 0;
			} else if (out.right > maxX) {
				out.right = maxX;
			}
			int maxY = screenH;
			if (out.top < 0) {
				out.top = 0;
			} else if (out.top > maxY) {
				out.top = maxY;
			}
			if (out.bottom < 0) {
				out.bottom = 0;
			} else if (out.bottom > maxY) {
				out.bottom = maxY;
			}
		}

		@Override
		public final String toString() {
			return "Stroke idx@se:[" + startIndex + "@" + firstStrokeIndex
					+ "->" + endIndex + "@" + lastStrokeIndex + "]"
					+ " flag:" + flags
					+ " time:[" + startTime + "-" + endTime + "-"
					+ lastTime + "]";
		}
	}

	// PointTracker: manages touch point state (start, current, end) per key,
	// plus key values map
	public static final class PointTracker {
		public final Point defaultPoint;
		public final PointMap startPoints;
		public final PointMap currentPoints;
		public final PointMap endPoints;
		public final SparseIntArray keyValues;
		public final SparseIntArray visitedKeys;

		// PointMap: SparseArray of Point; default is (-1,-1), keyed by (keyVal<<16|devid)
		public final class PointMap extends SparseArray<Point> {
			@Override
			public final Point get(int key) {
				// get never returns null. A missing key gets a new copy of the default point,
				// stored under it. Even read-only lookups add entries.
				Point p = super.get(key);
				if (p == null) {
					p = new Point(defaultPoint);
					put(key, p);
				}
				return p;
			}

			// Get point by raw key: combined = key | (keyValues.get(key)<<16)
			public final Point getByKey(short key) {
				// The key value is masked to 16 bits so it fits above the device id. Unset key
				// values count as 0.
				int combined = key | ((keyValues.get(key) & 0xFFFF) << 16);
				return get(combined);
			}

			// Reset all entries to default point
			public final void resetAll() {
				int count = size();
				for (int i = 0; i < count; i++) {
					put(keyAt(i), new Point(defaultPoint));
				}
			}

			// Reset entries for a specific key (low 16 bits = key)
			public final void resetKey(short key) {
				int count = size();
				for (int i = 0; i < count; i++) {
					int entryKey = keyAt(i);
					// Matches any key whose low 16 bits equal the device id, whatever key value is
					// stored above.
					if ((short) (entryKey & 0xFFFF) == key) {
						put(entryKey, new Point(defaultPoint));
					}
				}
			}
		}

		public PointTracker() {
			defaultPoint = new Point(-1, -1);
			startPoints = new PointMap();
			currentPoints = new PointMap();
			endPoints = new PointMap();
			// Value at key defaults to 0
			keyValues = new SparseIntArray();
			visitedKeys = new SparseIntArray();
		}

		/**
		 * visitedKeys is not cleared here, so visit state lasts until markUnvisited.
		 */
		public final void clear() {
			startPoints.clear();
			currentPoints.clear();
			endPoints.clear();
			keyValues.clear();
		}

		// Get stored numeric value for a key
		public final int getKeyValue(short key) {
			return keyValues.get(key);
		}

		// Returns true if the given point is the "no position" default (-1,-1)
		public final boolean isAtDefault(Point pt) {
			return pt.equals(defaultPoint.x, defaultPoint.y);
		}

		// Mark a key as not yet visited
		public final void markUnvisited(short key) {
			visitedKeys.put(key, 0);
		}

		// Store a value for a key
		public final void setKeyValue(int value, short key) {
			keyValues.put(key, value);
		}

		// Fill dest with the default point values (-1, -1)
		public final void copyDefaultTo(Point dest) {
			if (dest == null) return;
			dest.set(defaultPoint.x, defaultPoint.y);
		}
	}

	// Lazily created paint for stroke lines
	public final Paint getHighlightPaint() {
		if (highlightPaint == null) {
			highlightPaint = new Paint();
			highlightPaint.setColor(Color.GREEN);
			highlightPaint.setPathEffect(null);
			highlightPaint.setStyle(Paint.Style.STROKE);
			highlightPaint.setStrokeWidth(density * 3.0F);
			highlightPaint.setAlpha(128);
			highlightPaint.setStrokeCap(Paint.Cap.ROUND);
		}
		return highlightPaint;
	}

	// Entry point for playback of an item range
	public final void startPlayback(int startIdx, int endIdx) {
		startPlaybackRange(false, startIdx, endIdx, -1);
	}

	// Full playback range set
	// startIdx, endIdx: item index range
	// touchFlags: number of labels to draw (negative: no limit)
	public final boolean startPlaybackRange(boolean cachedLayout,
			int startIdx, int endIdx, int touchFlags) {
		startIndex = startIdx;
		endIndex = endIdx;
		startOffset = 0;
		targetIndex = -1;
		touchCountdown = touchFlags;
		touchMode = cachedLayout;
		return resetPlayback();
	}

	/**
	 * Sets playback to start at item step and, inside it, at event subStep, through to the last
	 * item. A start that is prepared already (prepareState 1) is kept as it is.
	 */
	public final boolean prepare(int step, int subStep) {
		if (prepareState != 0 && preparedStep == step && preparedSubStep == subStep) return true;
		startIndex = step;
		endIndex = items.size() - 1;
		startOffset = (subStep > 0) ? subStep : 0;
		targetIndex = -1;
		touchCountdown = -1;
		boolean ok = resetPlayback();
		prepareState = ok ? 1 : 0;
		preparedStep = step;
		preparedSubStep = subStep;
		return ok;
	}

	public final boolean canPlay() {
		if (items != null && items.size() != 0 && currentIndex >= 0) {
			return !finished;
		} else {
			return false;
		}
	}

	public final boolean shouldDrawLabel() {
		int countdown = touchCountdown;
		// A negative countdown means no limit. Otherwise each true result uses up one label, so
		// call this only when a label will really be drawn.
		if (countdown < 0) return true;
		if (countdown == 0) return false;
		touchCountdown--;
		return true;
	}

	// Main playback tick - call on each update frame
	// Returns the current cursor position after processing
	// cacheMode: prefer shape data over raw events
	// viewW, viewH: canvas viewport dimensions
	// mode: time multiplier; not positive restarts the range and draws it at once
	// canSkip: skip items without duration, adding a penalty
	public final Point drawPlaybackStep(boolean cacheMode, Canvas canvas,
			int viewW, int viewH, Point cursor, int mode, boolean canSkip) {
		if (canvas == null || items == null || items.size() <= 0) return null;

		// Initialize hit points if the item count changed
		if (hitPoints.size() != items.size()) {
			// Hit points depend on view size and cacheMode, but are built again only when the
			// count differs from the item count.
			buildHitPoints(viewW, viewH, cacheMode);
		}

		// Set initial cursor position if null
		if (cursor == null) {
			// Without a caller cursor the start corner is used, which also creates offsetPoint.
			// The marker code depends on offsetPoint existing.
			resetTouchPoints(viewW, viewH);
			cursor = new Point();
			cursor.set(cursorPoint.x, cursorPoint.y);
		} else {
			if (offsetPoint == null) {
				offsetPoint = new Point();
			}
			if (cursorPoint == null) {
				cursorPoint = new Point(cursor.x, cursor.y);
			} else {
				cursorPoint.set(cursor.x, cursor.y);
			}
		}

		// Initialize reusable temporary point
		if (tempPoint == null) {
			tempPoint = new Point();
		}

		int maxX = viewW - 1;
		int maxY = viewH - 1;
		// Compute elapsed time since last frame
		long now = System.currentTimeMillis();
		long delta = now - lastFrameTime;
		// mode scales real time. Example: 40 ms between frames with mode 2 advances playback by 80
		// ms.
		long totalDelta = delta * mode;
		lastFrameTime = now;

		boolean isPlaying;
		if (mode <= 0) {
			// Non-playback mode: restart the range
			if (!resetPlayback()) return cursor;
			isPlaying = false;
		} else {
			// Playback mode: handle finished state
			if (finished) return cursor;
			// Apply penalty for skipped items
			if (canSkip && penaltyTime > 0L) {
				// Each skipped item adds 1000 ms of penalty. That penalty is taken from the frame
				// time before playback advances. If the frame is shorter, the rest of the penalty
				// carries over and nothing advances. Example: penalty 1000, frame 300, so 700
				// remains and the frame returns.
				totalDelta -= penaltyTime;
				if (totalDelta < 0L) {
					penaltyTime = -totalDelta;
					return cursor;
				}
				penaltyTime = 0L;
			}
			// Advance elapsed time
			elapsedTime += totalDelta;
			// If pending delay not yet reached, skip frame
			if (pendingDelay > elapsedTime) return cursor;
			isPlaying = true;
		}

		// Main playback loop: iterate items from currentIndex to endIndex
		while (currentIndex <= endIndex) {
			// Hit point of the next item
			Point nextPoint = null;
			if (currentIndex + 1 < hitPoints.size()) {
				nextPoint = (Point) hitPoints.get(currentIndex + 1);
			}

			SearchEntry entry = (SearchEntry) items.get(currentIndex);
			itemBlock: {
				if (entry == null) {
					// Null entry: advance without drawing
					break itemBlock;
				}
				if (!entry.isVisible()) {
					// Invisible item: apply penalty and skip
					if (isPlaying && lastDrawnIndex != currentIndex) {
						penaltyTime += 1000L;
						lastDrawnIndex = currentIndex;
						lastDrawnStroke = -1;
						if (canSkip) {
							currentIndex++;
							cursor.set(cursorPoint.x, cursorPoint.y);
							return cursor;
						}
					}
				} else if (!entry.isBasic()) {
					controlBlock: {
						ControlTable.Control ctrl;
						if (entry.isMediaItem() && (ctrl = entry.item) != null
								&& ctrl.type == 18 && !ctrl.hasFlag(256)) {
							break controlBlock;
						}
						int iconRes;
						String text;
						if (entry.isMediaItem() && entry.item != null) {
							long duration = getItemDuration(entry);
							int type = entry.item.type;
							// Type 0 with no duration and type 8 draw nothing, but still go
							// through the wait step below.
							if (type == 0 && duration <= 0L || type == 8) {
								break controlBlock;
							}
							text = entry.name;
							if (duration > 0L) {
								SearchEntry nextEntry;
								if (currentIndex + 1 < items.size()) {
									nextEntry = items.get(currentIndex + 1);
								} else {
									nextEntry = null;
								}
								if (nextEntry == null || !nextEntry.isBasic()) {
									// Append the duration in seconds
									text = text + "(" + (duration + 500L) / 1000L
											+ resources.getText(R.string.seconds_suffix) + ")";
								}
							}
							iconRes = ControlTable.Control.typeIcon(entry.item.type);
							// This one icon id counts as no icon, so the text path is used.
							if (iconRes == R.drawable.ic_step_type0) {
								iconRes = 0;
							}
						} else {
							String name = entry.name;
							if (name != null && name.length() > 0) {
								text = entry.name;
							} else {
								text = "";
							}
							iconRes = 0;
						}

						// Remember the target area center and shade outside it
						if (entry.isMediaItem()) {
							ControlTable.Control item = entry.item;
							if (item != null) {
								int type = item.type;
								if (type == 1) {
									Rect rect = Rect.unflattenFromString(item.content);
									if (rect != null) {
										offsetPoint.x = rect.centerX();
										offsetPoint.y = rect.centerY();
									}
									// Shades everything outside the target area when flag 64 is
									// set, unless drawn in touch mode.
									if (!touchMode && entry.item.hasFlag(64)) {
										Rect area = CommandEvaluator.resolveRect(entry.item.getImageRectText(), null, null);
										if (area != null) {
											int left = area.left;
											if (left > 0) {
												canvas.drawRect(0.0F, 0.0F, left, viewH, outlinePaint);
											}
											int right = area.right;
											if (right < maxX) {
												canvas.drawRect(right, 0.0F, viewW, viewH, outlinePaint);
											}
											int top = area.top;
											if (top > 0) {
												canvas.drawRect(area.left, 0.0F, area.right, top, outlinePaint);
											}
											int bottom = area.bottom;
											if (bottom < maxY) {
												canvas.drawRect(area.left, bottom, area.right, viewH, outlinePaint);
											}
										}
									}
								} else if (type == 22) {
									Rect rect = CommandEvaluator.resolveRect(item.getImageRectText(), null, null);
									if (rect != null) {
										offsetPoint.x = rect.centerX();
										offsetPoint.y = rect.centerY();
									} else {
										offsetPoint.x = viewW / 2;
										offsetPoint.y = viewH / 2;
									}
									if (!touchMode && (entry.item.hasFlag(64) && rect != null)) {
										int left = rect.left;
										if (left > 0) {
											canvas.drawRect(0.0F, 0.0F, left, viewH, outlinePaint);
										}
										int right = rect.right;
										if (right < maxX) {
											canvas.drawRect(right, 0.0F, viewW, viewH, outlinePaint);
										}
										int top = rect.top;
										if (top > 0) {
											canvas.drawRect(rect.left, 0.0F, rect.right, top, outlinePaint);
										}
										int bottom = rect.bottom;
										if (bottom < maxY) {
											canvas.drawRect(rect.left, bottom, rect.right, viewH, outlinePaint);
										}
									}
								}
							}
						}

						markerBlock: {
							if (entry.isMediaItem()) {
								ControlTable.Control item = entry.item;
								if (item != null && ((item.type == 1 && item.hasFlag(8))
										|| (item.type == 22 && item.hasFlag(8))
										|| item.type == 12)) {
									// Tap marker with step number
									int markerNumber = stepNumber;
									int stepAdvance;
									int markerX;
									int markerY;
									positionBlock: {
										if (item.type == 12) {
											ScriptLine.FlatRect coords = ScriptLine.parseRect(item.content);
											if (coords == null) {
												coords = UnitEditorTouchView.coordsOf(entry.item);
											}
											if (coords != null) {
												boolean showCoords;
												if (ScriptLine.typeOf(coords.left) == 1) {
													markerX = (int) ScriptLine.toDouble(coords.left);
													showCoords = false;
												} else {
													showCoords = true;
													// A non-literal coordinate is drawn at 128, with its
													// expression shown as text.
													markerX = 128;
												}
												if (ScriptLine.typeOf(coords.top) == 1) {
													markerY = (int) ScriptLine.toDouble(coords.top);
												} else {
													showCoords = true;
													markerY = 128;
												}
												if (entry.item.hasFlag(4)
														&& (ScriptLine.typeOf(coords.right) != 1 || ScriptLine.typeOf(coords.bottom) != 1)) {
													showCoords = true;
												}
												int dx = (int) ScriptLine.toDouble(coords.right) - markerX;
												int dy = (int) ScriptLine.toDouble(coords.bottom) - markerY;
												if (entry.item.hasFlag(256)) {
													// Coordinates relative to the area center
													if (offsetPoint != null) {
														markerX += offsetPoint.x;
														markerY += offsetPoint.y;
														if (markerX + dx > viewW) {
															dx = viewW - markerX;
														}
														if (markerY + dy > viewH) {
															dy = viewH - markerY;
														}
													}
												}
												if (entry.item.hasFlag(8)) {
													// Path through the listed coordinates
													coordStrings.clear();
													int lastY;
													int lastX;
													if (CommandEvaluator.parseCoordList(entry.item.readKey("coords:"), coordStrings)) {
														Iterator<String> iterator = coordStrings.iterator();
														lastY = markerY;
														lastX = markerX;
														while (iterator.hasNext()) {
															String s = iterator.next();
															if (s == null) continue;
															// 44 is the comma that separates x from y in each
															// coordinate entry. Entries that cannot be read are
															// skipped.
															int comma = s.indexOf(44);
															if (comma <= 0) continue;
															int valueStart = comma + 1;
															if (valueStart >= s.length()) continue;
															String xs = s.substring(0, comma);
															if (ScriptLine.typeOf(xs) != 1) continue;
															int px = ScriptLine.toInt(xs);
															if (entry.item.hasFlag(256)) {
																px += markerX;
															}
															String ys = s.substring(valueStart);
															if (ScriptLine.typeOf(ys) != 1) continue;
															int py = ScriptLine.toInt(ys);
															if (entry.item.hasFlag(256)) {
																py += markerY;
															}
															float fx = lastX;
															float fy = lastY;
															float fpx = px;
															float fpy = py;
															canvas.drawLine(fx, fy, fpx, fpy, linePaint);
															canvas.drawCircle(fpx, fpy, dotRadius / 4 + 2, outlinePaint);
															canvas.drawCircle(fpx, fpy, dotRadius / 4, pointPaintAlt);
															lastX = px;
															lastY = py;
														}
													} else {
														lastY = markerY;
														lastX = markerX;
													}
													float endX = markerX + dx;
													float endY = markerY + dy;
													canvas.drawCircle(endX, endY, dotRadius / 2 + 2, outlinePaint);
													canvas.drawCircle(endX, endY, dotRadius / 2, pointPaint);
													canvas.drawLine(lastX, lastY, endX, endY,
															coordStrings.size() > 0 ? linePaint : dashPaint);
													coordStrings.clear();
													if (showCoords) {
														String s = "(" + coords.left + "," + coords.top + ")..("
																+ coords.right + "," + coords.bottom + ")";
														if (shouldDrawLabel()) {
															float fy = markerY;
															drawAlignedText(canvas, viewW, viewH, s, markerX, (int) (textHeight * 1.5F + fy),
																	blackTextPaint, null, true, 1, touchMode2);
															drawAlignedText(canvas, viewW, viewH, s, markerX, (int) (textHeight * 1.5F + fy),
																	whiteTextPaint, null, true, 1, touchMode2);
														}
													}
												} else {
													if (entry.item.hasFlag(16)) {
														// Numbered taps on the listed coordinates
														coordStrings.clear();
														int pointCount = 0;
														if (CommandEvaluator.parseCoordList(entry.item.readKey("coords:"), coordStrings)) {
															for (String s : coordStrings) {
																if (s != null) {
																	pointCount++;
																}
															}
														}
														// The end point gets the highest number and the
														// listed coordinates count down before it. Example:
														// step 5 with 2 coordinates gives start 5,
														// coordinates 6 and 7, end 8. stepAdvance 4 makes
														// the next step 9.
														int number = markerNumber + pointCount + 1;
														int endX = markerX + dx;
														float fx = endX;
														float fy = markerY + dy;
														canvas.drawCircle(fx, fy, dotRadius / 2 + 2, outlinePaint);
														canvas.drawCircle(fx, fy, dotRadius / 2, pointPaint);
														if (shouldDrawLabel()) {
															drawText(canvas, viewW, viewH, String.valueOf(number), endX,
																	(int) (fy - textBaseline), blackTextPaint, null, false, touchMode2);
															drawText(canvas, viewW, viewH, String.valueOf(number), endX,
																	(int) (fy - textBaseline), whiteTextPaint, null, false, touchMode2);
														}
														if (pointCount > 0) {
															stepAdvance = pointCount + 2;
															// Walks backwards so that number, counting down from
															// the end point, matches each coordinate's place.
															for (int idx = coordStrings.size() - 1; idx >= 0; idx--) {
																String s = coordStrings.get(idx);
																if (s == null) continue;
																number--;
																int comma = s.indexOf(44);
																if (comma <= 0) continue;
																int valueStart = comma + 1;
																if (valueStart >= s.length()) continue;
																String xs = s.substring(0, comma);
																if (ScriptLine.typeOf(xs) != 1) continue;
																int px = ScriptLine.toInt(xs);
																if (entry.item.hasFlag(256)) {
																	px += markerX;
																}
																String ys = s.substring(valueStart);
																if (ScriptLine.typeOf(ys) != 1) continue;
																int py = ScriptLine.toInt(ys);
																if (entry.item.hasFlag(256)) {
																	py += markerY;
																}
																float fpx = px;
																float fpy = py;
																canvas.drawCircle(fpx, fpy, dotRadius / 2 + 2, outlinePaint);
																canvas.drawCircle(fpx, fpy, dotRadius / 2, pointPaintAlt);
																if (shouldDrawLabel()) {
																	drawText(canvas, viewW, viewH, String.valueOf(number), px,
																			(int) (fpy - textBaseline), blackTextPaint, null, false, touchMode2);
																	drawText(canvas, viewW, viewH, String.valueOf(number), px,
																			(int) (fpy - textBaseline), whiteTextPaint, null, false, touchMode2);
																}
															}
														} else {
															stepAdvance = 2;
														}
														coordStrings.clear();
														if (showCoords && shouldDrawLabel()) {
															String s = "(" + coords.left + "," + coords.top + ")..("
																	+ coords.right + "," + coords.bottom + ")";
															float fmy = markerY;
															drawAlignedText(canvas, viewW, viewH, s, markerX, (int) (textHeight * 1.5F + fmy),
																	blackTextPaint, null, true, 1, touchMode2);
															drawAlignedText(canvas, viewW, viewH, s, markerX, (int) (textHeight * 1.5F + fmy),
																	whiteTextPaint, null, true, 1, touchMode2);
														}
														break positionBlock;
													}
													if (entry.item.hasFlag(4) && (dx != 0 || dy != 0)) {
														// Swipe from start to end
														float endX = markerX + dx;
														float endY = markerY + dy;
														canvas.drawCircle(endX, endY, dotRadius / 2 + 2, outlinePaint);
														canvas.drawCircle(endX, endY, dotRadius / 2, pointPaint);
														float startY = markerY;
														canvas.drawLine(markerX, startY, endX, endY, dashPaint);
														if (showCoords && shouldDrawLabel()) {
															String s = "(" + coords.left + "," + coords.top + ")-("
																	+ coords.right + "," + coords.bottom + ")";
															drawAlignedText(canvas, viewW, viewH, s, markerX, (int) (textHeight * 1.5F + startY),
																	blackTextPaint, null, true, 1, touchMode2);
															drawAlignedText(canvas, viewW, viewH, s, markerX, (int) (textHeight * 1.5F + startY),
																	whiteTextPaint, null, true, 1, touchMode2);
														}
													} else if (showCoords && shouldDrawLabel()) {
														String s = "(" + coords.left + "," + coords.top + ")";
														float fy = markerY;
														drawAlignedText(canvas, viewW, viewH, s, markerX, (int) (textHeight * 1.5F + fy),
																blackTextPaint, null, true, 1, touchMode2);
														drawAlignedText(canvas, viewW, viewH, s, markerX, (int) (textHeight * 1.5F + fy),
																whiteTextPaint, null, true, 1, touchMode2);
													}
												}
												stepAdvance = 1;
												break positionBlock;
											}
											markerX = 0;
											markerY = 0;
										} else {
											// Tap at the center of the area
											if (item.hasFlag(64)) {
												markerX = offsetPoint.x;
												markerY = offsetPoint.y;
											} else {
												Rect rect;
												if (entry.item.type == 1) {
													rect = Rect.unflattenFromString(entry.item.content);
												} else {
													rect = CommandEvaluator.resolveRect(entry.item.getImageRectText(), null, null);
												}
												if (rect != null) {
													markerX = rect.centerX();
													markerY = rect.centerY();
												} else {
													markerY = 0;
													markerX = 0;
												}
											}
											Rect offset = CommandEvaluator.resolveRect(entry.item.readKey("offsetrect:"), null, null);
											if (offset != null) {
												markerX += offset.left;
												markerY += offset.top;
												// After adding the offset the marker is kept inside
												// the view. Values at or past the size go to size -
												// 1.
												if (markerX < 0) {
													markerX = 0;
												} else if (markerX >= viewW) {
													markerX = maxX;
												}
												if (markerY < 0) {
													markerY = 0;
												} else if (markerY >= viewH) {
													markerY = maxY;
												}
											}
										}
										stepAdvance = 1;
									}
									label = "" + markerNumber;
									float fx = markerX;
									float fy = markerY;
									canvas.drawCircle(fx, fy, dotRadius / 2 + 2, outlinePaint);
									canvas.drawCircle(fx, fy, dotRadius / 2, hitPaint);
									if (shouldDrawLabel()) {
										drawText(canvas, viewW, viewH, label, markerX, (int) (fy - textBaseline),
												blackTextPaint, null, false, touchMode2);
										drawText(canvas, viewW, viewH, label, markerX, (int) (fy - textBaseline),
												whiteTextPaint, null, false, touchMode2);
									}
									stepNumber += stepAdvance;
									break markerBlock;
								}
							}
							// Icon and/or text label of the item
							if (iconRes > 0 || iconRes < -3 || text != null && text.length() > 0) {
								if (nextPoint == null) {
									nextPoint = cursorPoint;
								}
								if (entry.isMediaItem()) {
									ControlTable.Control item = entry.item;
									if (item != null) {
										int type = item.type;
										if (type == 1 || type == 22) {
											Rect rect;
											if (type == 1) {
												rect = Rect.unflattenFromString(item.content);
											} else {
												rect = CommandEvaluator.resolveRect(item.getImageRectText(), null, null);
											}
											if (rect != null) {
												nextPoint.x = rect.centerX();
												nextPoint.y = rect.bottom;
											}
										}
									}
								}
								// Count labels drawn at the same position
								if (lastPointer == null) {
									lastPointer = new Point();
									repeatCount = 0;
									lastPointer.set(nextPoint.x, nextPoint.y);
								} else {
									if (lastPointer.x == nextPoint.x && lastPointer.y == nextPoint.y) {
										repeatCount++;
									} else {
										repeatCount = 0;
										lastPointer.set(nextPoint.x, nextPoint.y);
									}
								}
								// Labels at the same spot as the previous one are moved by
								// repeatCount lines so they do not overlap.
								if (iconRes <= 0 && iconRes >= -3) {
									if (text != null && text.length() > 0 && shouldDrawLabel()) {
										drawAlignedText(canvas, viewW, viewH, text, nextPoint.x,
												(int) (textHeight * 1.5F + nextPoint.y), blackTextPaint, outlinePaint,
												true, repeatCount, touchMode2);
										drawAlignedText(canvas, viewW, viewH, text, nextPoint.x,
												(int) (textHeight * 1.5F + nextPoint.y), whiteTextPaint, null,
												true, repeatCount, touchMode2);
									}
								} else {
									// Icons take an extra line step so that the next label clears
									// the icon.
									repeatCount++;
									if (!shouldDrawLabel()) {
										text = null;
									}
									drawLabelIcon(canvas, viewW, viewH, text, resources.getDrawable(iconRes, null),
											nextPoint.x, nextPoint.y, blackTextPaint, whiteTextPaint,
											repeatCount, touchMode2);
								}
							}
						}

						// Wait for the item's duration
						if (isPlaying) {
							if (entry.item != null && getItemDuration(entry) > 0L) {
								// The item's duration is added to pendingDelay once, on first
								// arrival. The index still advances before returning, so the next
								// frame starts on the following item.
								if (lastDrawnIndex != currentIndex) {
									pendingDelay += getItemDuration(entry);
								}
								if (pendingDelay > elapsedTime) {
									lastDrawnIndex = currentIndex;
									lastDrawnStroke = -1;
									currentIndex++;
									cursor.set(cursorPoint.x, cursorPoint.y);
									return cursor;
								}
							} else if (lastDrawnIndex != currentIndex) {
								penaltyTime += 1000L;
								lastDrawnIndex = currentIndex;
								lastDrawnStroke = -1;
								if (canSkip) {
									currentIndex++;
									cursor.set(cursorPoint.x, cursorPoint.y);
									return cursor;
								}
							}
						}
					}
				} else if (entry.extraInfo != null) {
					// Basic entry: wait for the enter delay
					if (isPlaying && !entry.isFlag16()) {
						int eventDelay = entry.extraInfo.startTime;
						if (eventDelay > 0) {
							if (lastDrawnIndex != currentIndex) {
								pendingDelay += eventDelay;
							}
							if (pendingDelay > elapsedTime) {
								lastDrawnIndex = currentIndex;
								lastDrawnStroke = -1;
								cursor.set(cursorPoint.x, cursorPoint.y);
								return cursor;
							}
						}
					}

					// Parse the entry's data unless it is already cached
					parseBlock: {
						// lastDurationKey holds the hash of the last parsed entry. When it
						// matches, the parsed glyph or event list from an earlier frame is reused,
						// and parsing is not repeated on every frame. Zero means nothing is
						// cached. resetPlayback sets it back to zero.
						if (lastDurationKey != 0) {
							int cacheKey = entry.extraInfo.hash;
							if (cacheKey == 0) {
								cacheKey = entry.extraInfo.computeHash();
							}
							if (lastDurationKey == cacheKey) {
								break parseBlock;
							}
						}
						// Determine layout mode based on available data
						if (entry.extraInfo.buf != null) {
							// When an entry has both forms, cacheMode decides between them. With
							// only shape data, shapes are always used. With neither, the previous
							// cachedLayout value stands.
							if (entry.extraInfo.abuf != null) {
								cachedLayout = cacheMode;
							} else {
								cachedLayout = false;
							}
						} else if (entry.extraInfo.abuf != null) {
							cachedLayout = true;
						}
						if (cachedLayout) {
							// Use shape data
							if (pendingCommands != null) {
								pendingCommands.clear();
							}
							currentGlyph = GestureBuilder.fromBytes(entry.extraInfo.abuf);
							if (currentGlyph == null || currentGlyph.strokes == null) {
								// Unparsable shape data skips the whole item. lastDurationKey is
								// not updated, so the next entry is parsed again.
								break itemBlock;
							}
						} else {
							// Use raw event data
							if (pendingCommands != null) {
								pendingCommands.clear();
							} else {
								pendingCommands = new ArrayList<EventScript.InputEvent2>();
							}
							currentGlyph = null;
							if (new EventScript(entry.extraInfo.buf).readEvents(pendingCommands) <= 0
									|| pendingCommands.size() <= 0) {
								break itemBlock;
							}
							callback.applyData(entry.extraInfo.devIds);
						}
						int cacheKey = entry.extraInfo.hash;
						if (cacheKey == 0) {
							cacheKey = entry.extraInfo.computeHash();
						}
						lastDurationKey = cacheKey;
					}

					if (cachedLayout) {
						// Render shape strokes
						int grpCount = currentGlyph.strokes.size();
						while (lastIndex < grpCount) {
							// Check end-of-range for targeted playback
							if (targetIndex >= 0 && currentIndex == endIndex && lastIndex > targetIndex) {
								finished = true;
								cursor.set(cursorPoint.x, cursorPoint.y);
								lastDrawnIndex = currentIndex;
								lastDrawnStroke = lastIndex;
								return cursor;
							}
							GestureBuilder.StrokeGroup grp = (GestureBuilder.StrokeGroup) currentGlyph.strokes.get(lastIndex);
							// Compute delay from last drawn position to this group
							if (lastDrawnIndex != currentIndex || lastDrawnStroke != lastIndex) {
								if (lastRotation >= 0) {
									// Adds the wait before this group. lastStrokeIndex is where
									// the previous group's last 100 ms chunk ended, in that
									// group's own time. lastRotation is that group's length. So
									// grp.start - lastStrokeIndex + lastRotation is the gap from
									// the previous group's end to this group's start, plus the
									// part of the previous group not yet added. Example: previous
									// group 0..250, so lastStrokeIndex 250 and lastRotation 250;
									// this group starts at 400; adds 400 - 250 + 250 = 400.
									pendingDelay += grp.start - lastStrokeIndex + lastRotation;
								} else {
									// A negative lastRotation means timing was reset, at range
									// start or after an entry of type 0 or 3. The group's own
									// start time is then the whole wait.
									pendingDelay += grp.start;
								}
							}
							if (isPlaying && pendingDelay > elapsedTime) {
								// Not yet time to draw this group
								lastDrawnIndex = currentIndex;
								lastDrawnStroke = lastIndex;
								cursor.set(cursorPoint.x, cursorPoint.y);
								return cursor;
							}
							if (grp.strokes != null) {
								int strokeStart = lastStrokeIndex;
								if (strokeStart < 0) {
									strokeStart = 0;
								}
								// Draw stroke segments in chunks of 100ms
								while (strokeStart < grp.end) {
									// Groups are drawn in slices of at most 100 ms so a long
									// stroke grows over several frames. For a group ending at 250,
									// the slices end at 100, 200 and 250.
									int segmentEnd = strokeStart + 100;
									if (segmentEnd > grp.end) {
										segmentEnd = grp.end;
									}
									// A slice is drawn only once the playback clock has passed the
									// slice's end, measured from the group start. Returning here
									// keeps lastStrokeIndex at the slice start, so the next frame
									// resumes the same slice.
									if (isPlaying && pendingDelay + (segmentEnd - grp.start) > elapsedTime) {
										// Segment not yet in time
										lastDrawnIndex = currentIndex;
										lastDrawnStroke = lastIndex;
										lastStrokeIndex = strokeStart;
										cursor.set(cursorPoint.x, cursorPoint.y);
										return cursor;
									}
									// Draw points in this segment
									for (int pointIdx = 0; pointIdx < grp.strokes.size(); pointIdx++) {
										GestureBuilder.PointStroke pstroke = (GestureBuilder.PointStroke) grp.strokes.get(pointIdx);
										// A stroke is touched only once its start time falls
										// within the slices drawn so far.
										if (pstroke == null || pstroke.start > segmentEnd) continue;
										Point startPoint = pointTracker.currentPoints.get(pointIdx);
										cursorPoint = (Point) pointTracker.endPoints.get(pointIdx);
										pointTracker.copyDefaultTo(tempPoint);
										// The current position still at the default (-1,-1) means
										// this stroke has nothing drawn yet in this group. Its
										// first point decides between a continuation line and a
										// new numbered marker.
										if (pointTracker.isAtDefault(startPoint)) {
											// Stroke not begun yet: find its first point
											if (!pstroke.fillPointAtTime(strokeStart, segmentEnd,
													maxX, maxY, tempPoint)) {
												continue;
											}
											// Flag bit 2 marks a stroke that continues from the
											// previous end point of the same index. It is joined
											// with a line, not given a new marker, and stepNumber
											// is left as it is.
											if ((pstroke.flags & 2) != 0) {
												// Continued stroke: draw a line from its last point
												if (!tempPoint.equals(cursorPoint)) {
													short touchKey = (short) pointIdx;
													if (pointTracker.visitedKeys.get(touchKey) == 0) {
														// First line leaves the marker circle free
														double pdx = tempPoint.x - cursorPoint.x;
														double pdy = tempPoint.y - cursorPoint.y;
														double dist = Math.sqrt(pdy * pdy + pdx * pdx);
														double pad = ((double) dotRadius + density * 3.0F) / 2.0;
														if (dist > pad) {
															float lx = (float) (pdx * pad / dist) + cursorPoint.x;
															float ly = (float) cursorPoint.y + (float) (pad * pdy / dist);
															canvas.drawLine(lx, ly, tempPoint.x, tempPoint.y,
																	getHighlightPaint());
														}
														pointTracker.visitedKeys.put(touchKey, 1);
													} else {
														canvas.drawLine(cursorPoint.x, cursorPoint.y,
																tempPoint.x, tempPoint.y, getHighlightPaint());
													}
												}
												cursorPoint.set(tempPoint.x, tempPoint.y);
											} else {
												// New stroke: draw the numbered start marker
												label = "" + stepNumber;
												canvas.drawCircle(tempPoint.x, tempPoint.y, dotRadius / 2 + 2, outlinePaint);
												canvas.drawCircle(tempPoint.x, tempPoint.y, dotRadius / 2, hitPaint);
												if (shouldDrawLabel()) {
													drawText(canvas, viewW, viewH, label, tempPoint.x, (int) (tempPoint.y - textBaseline), blackTextPaint, null, false, touchMode2);
													drawText(canvas, viewW, viewH, label, tempPoint.x, (int) (tempPoint.y - textBaseline), whiteTextPaint, null, false, touchMode2);
												}
												cursorPoint.set(tempPoint.x, tempPoint.y);
												pointTracker.markUnvisited((short) pointIdx);
											}
											// The current point is stored as a new Point, not as
											// cursorPoint itself. cursorPoint is the end-point
											// entry and keeps moving.
											pointTracker.currentPoints.put(pointIdx, new Point(cursorPoint.x, cursorPoint.y));
											// Update target from the segment end
											if (!pstroke.interpolatePoint(segmentEnd, maxX, maxY, tempPoint)) {
												pointTracker.copyDefaultTo(tempPoint);
											} else if (startPoint.equals(tempPoint)) {
												pointTracker.copyDefaultTo(tempPoint);
											}
										} else if (!pstroke.interpolatePoint(segmentEnd, maxX, maxY, tempPoint)) {
											pointTracker.copyDefaultTo(tempPoint);
										}
										if (pointTracker.isAtDefault(tempPoint)) {
											pstroke.fillPointAtIndex(strokeStart, segmentEnd, maxX, maxY, tempPoint);
										}
										if (!pointTracker.isAtDefault(tempPoint)) {
											// Draw the stroke line up to the new point
											short touchKey = (short) pointIdx;
											if (pointTracker.visitedKeys.get(touchKey) == 0) {
												double pdx = tempPoint.x - cursorPoint.x;
												double pdy = tempPoint.y - cursorPoint.y;
												double dist = Math.sqrt(pdy * pdy + pdx * pdx);
												double pad = ((double) dotRadius + density * 3.0F) / 2.0;
												if (dist > pad) {
													float lx = (float) (pdx * pad / dist) + cursorPoint.x;
													float ly = (float) (pad * pdy / dist) + cursorPoint.y;
													canvas.drawLine(lx, ly, tempPoint.x, tempPoint.y, getHighlightPaint());
												}
												pointTracker.visitedKeys.put(touchKey, 1);
											} else {
												canvas.drawLine(cursorPoint.x, cursorPoint.y,
														tempPoint.x, tempPoint.y, getHighlightPaint());
											}
											cursorPoint.set(tempPoint.x, tempPoint.y);
										}
									}
									// Advance lastStrokeIndex and lastRotation after each sub-segment
									lastStrokeIndex = segmentEnd;
									// Stores the group's length for the next group's delay sum.
									// Both this and lastStrokeIndex are in the item's local time,
									// not playback time.
									lastRotation = grp.end - grp.start;
									strokeStart = strokeStart+100;
								}
								// Every current point goes back to the default, so each stroke in
								// the next group starts over with a marker or continuation.
								pointTracker.currentPoints.resetAll();
								// Increment step count for groups without 0x1000
								if ((grp.kind & 0x1000) == 0) {
									stepNumber++;
								}
							} else {
								// Key group: draw its icon or name
								if ((grp.kind & 2) != 0) {
									Point labelPos;
									if (nextPoint == null) {
										labelPos = cursorPoint;
									} else {
										labelPos = nextPoint;
									}
									int keyCode = grp.getFlags();
									int iconRes;
									switch (keyCode) {
										case 3:
											label = resources.getString(R.string.key_home);
											iconRes = R.drawable.ic_key_home;
											break;
										case 4:
											label = resources.getString(R.string.key_back);
											iconRes = R.drawable.ic_key_back;
											break;
										case 187:
											label = resources.getString(R.string.key_recents);
											iconRes = R.drawable.ic_key_recents;
											break;
										case 19:
											label = resources.getString(R.string.key_dpad_up);
											iconRes = R.drawable.ic_key_up;
											break;
										case 20:
											label = resources.getString(R.string.key_dpad_down);
											iconRes = R.drawable.ic_key_down;
											break;
										case 21:
											label = resources.getString(R.string.key_dpad_left);
											iconRes = R.drawable.ic_key_left;
											break;
										case 22:
											label = resources.getString(R.string.key_dpad_right);
											iconRes = R.drawable.ic_key_right;
											break;
										case 23:
											label = resources.getString(R.string.key_dpad_center);
											iconRes = R.drawable.ic_key_center;
											break;
										default:
											label = resources.getString(R.string.key_other);
											iconRes = 0;
											break;
									}
									if (lastPointer == null) {
										lastPointer = new Point();
										repeatCount = 0;
										lastPointer.set(labelPos.x, labelPos.y);
									} else {
										if (lastPointer.x == labelPos.x && lastPointer.y == labelPos.y) {
											repeatCount++;
										} else {
											repeatCount = 0;
											lastPointer.set(labelPos.x, labelPos.y);
										}
									}
									if (iconRes != 0) {
										repeatCount++;
										String drawLabel = shouldDrawLabel() ? label : null;
										Drawable iconDrawable = resources.getDrawable(iconRes, null);
										drawLabelIcon(canvas, viewW, viewH, drawLabel, iconDrawable,
												cursorPoint.x, cursorPoint.y, blackTextPaint,
												whiteTextPaint, repeatCount, touchMode2);
									} else if (label != null && label.length() > 0 && shouldDrawLabel()) {
										int textX = labelPos.x;
										float textY = labelPos.y;
										drawAlignedText(canvas, viewW, viewH, label, textX, (int) (textHeight * 1.5F + textY), blackTextPaint, outlinePaint, true, repeatCount, touchMode2);
										int textX2 = labelPos.x;
										float textY2 = labelPos.y;
										drawAlignedText(canvas, viewW, viewH, label, textX2, (int) (textHeight * 1.5F + textY2), whiteTextPaint, null, true, repeatCount, touchMode2);
									}
									hasLabel = false;
									label = "";
								}
								lastStrokeIndex = grp.end;
							}
							lastIndex++;
						}
						// All groups in this item drawn
						lastIndex = 0;
						// Only entries of type 0 or 3 clear the timing carry-over. For other types
						// the next entry's first group is timed relative to this entry's last
						// group.
						if (entry.type == 0 || entry.type == 3) {
							// Reset stroke timing for these entry types
							lastStrokeIndex = -1;
							lastRotation = -1;
						}
						pointTracker.clear();
					} else {
						// Device-resolution: use raw event list
						int evCount = pendingCommands.size();
						while (lastIndex < evCount) {
							// Check end-of-range for targeted playback
							if (targetIndex >= 0 && currentIndex == endIndex && lastIndex > targetIndex) {
								finished = true;
								if (cursorPoint != null) {
									cursor.set(cursorPoint.x, cursorPoint.y);
								}
								lastDrawnIndex = currentIndex;
								lastDrawnStroke = lastIndex;
								return cursor;
							}
							EventScript.InputEvent2 ev = (EventScript.InputEvent2) pendingCommands.get(lastIndex);
							boolean isNewEvent = lastDrawnIndex != currentIndex || lastDrawnStroke != lastIndex;
							if (isNewEvent) {
								// Advance pending delay for new event
								pendingDelay += ev.delay;
							}
							if (isPlaying && pendingDelay > elapsedTime) {
								// Not yet time to process this event
								lastDrawnIndex = currentIndex;
								lastDrawnStroke = lastIndex;
								if (cursorPoint != null) {
									cursor.set(cursorPoint.x, cursorPoint.y);
								}
								return cursor;
							}
							if (!ev.isSyncKey()) {
								if (ev.isDelayable(0)) {
									// strokeCount counts delayable events in a row. Any other
									// event sets it back to zero. The third in a row ends the
									// touch. Its positions are cleared, the marker alphas are
									// restored and the step number advances.
									strokeCount++;
									if (strokeCount == 3) {
										pointTracker.currentPoints.resetKey(ev.devid);
										// Restore the marker alphas
										fadePaint.setAlpha(0);
										hitPaint.setAlpha(128);
										stepNumber++;
									}
									// Touches are drawn only on the first delayable event after
									// movement. Later ones in the same run draw nothing.
									if (strokeCount <= 1) {
										// Draw the touches changed since the last report
										int keyCount = pendingKeys.size();
										for (int k = 0; k < keyCount; k++) {
											int touchID = ((Integer) pendingKeys.get(k)).intValue();
											Point startPoint = (Point) pointTracker.currentPoints.get(touchID);
											cursorPoint = (Point) pointTracker.startPoints.get(touchID);
											if (pointTracker.isAtDefault(startPoint)) {
												// No previous position: draw green circle
												label = "" + stepNumber;
												canvas.drawCircle(cursorPoint.x, cursorPoint.y, dotRadius / 2 + 2, outlinePaint);
												canvas.drawCircle(cursorPoint.x, cursorPoint.y, dotRadius / 2, hitPaint);
												if (shouldDrawLabel()) {
													drawText(canvas, viewW, viewH, label, cursorPoint.x, (int) (cursorPoint.y - textBaseline), blackTextPaint, null, false, touchMode2);
													drawText(canvas, viewW, viewH, label, cursorPoint.x, (int) (cursorPoint.y - textBaseline), whiteTextPaint, null, false, touchMode2);
												}
												pointTracker.currentPoints.put(touchID, new Point(cursorPoint.x, cursorPoint.y));
												Point endPoint = (Point) pointTracker.endPoints.get(touchID);
												endPoint.set(cursorPoint.x, cursorPoint.y);
											} else if (cursorPoint != null) {
												// Previous position exists: draw pointer icon
												Point endPoint = (Point) pointTracker.endPoints.get(touchID);
												// Each redraw of a moving touch fades the marker
												// into the pointer by 8 of 128 alpha. After 16 moves
												// the marker is gone. The two alphas always add up
												// to 128.
												int alpha = fadePaint.getAlpha() + 8;
												if (alpha > 128) alpha = 128;
												fadePaint.setAlpha(alpha);
												hitPaint.setAlpha(128 - alpha);
												// The pointer icon is drawn only when the touch is
												// more than 32 px from its start on some axis, and
												// more than 16 px from the last drawn pointer. The
												// latter limits how often the icon is redrawn.
												if ((Math.abs(startPoint.x - cursorPoint.x) > 32
														|| Math.abs(startPoint.y - cursorPoint.y) > 32)
														&& (Math.abs(endPoint.x - cursorPoint.x) > 16
														|| Math.abs(endPoint.y - cursorPoint.y) > 16)) {
													// The direction comes from the last drawn pointer
													// position to the current one.
													int rotIdx = angleToIndex(cursorPoint.x - endPoint.x, cursorPoint.y - endPoint.y);
													drawRotatedBitmap(canvas, pointerIconA, hitPaint, cursorPoint, rotIdx);
													drawRotatedBitmap(canvas, pointerIconB, fadePaint, cursorPoint, rotIdx);
													Point ep = (Point) pointTracker.endPoints.get(touchID);
													ep.set(cursorPoint.x, cursorPoint.y);
												}
											}
										}
										pendingKeys.clear();
										if (hasLabel) {
											// The text paints are shared with all other labels.
											// The switch to LEFT alignment must be undone right
											// after, or every later centred label would shift.
											blackTextPaint.setTextAlign(Paint.Align.LEFT);
											whiteTextPaint.setTextAlign(Paint.Align.LEFT);
											// The key and switch labels built up since the last
											// report are prefixed with the current step number.
											label = stepNumber + ":" + label;
											drawText(canvas, viewW, viewH, label, cursorPoint.x,
													(int) (cursorPoint.y + textHeight), blackTextPaint,
													outlinePaint, true, touchMode2);
											drawText(canvas, viewW, viewH, label, cursorPoint.x,
													(int) (cursorPoint.y + textHeight), whiteTextPaint,
													null, true, touchMode2);
											blackTextPaint.setTextAlign(Paint.Align.CENTER);
											whiteTextPaint.setTextAlign(Paint.Align.CENTER);
											hasLabel = false;
											label = "";
										}
									}
								} else {
									// Event: process and add to pending keys
									strokeCount = 0;
									eventBlock: {
										if (ev.type == 3) {
											// Absolute position
											cursorPoint = (Point) pointTracker.startPoints.getByKey(ev.devid);
											SparseArray<Point> coordMap = callback.pointMap;
											Point maxPt = null;
											if (coordMap != null) {
												maxPt = (Point) coordMap.get(ev.devid);
											}
											short code = ev.code;
											if (code == 47) {
												// Slot: store as key value
												pointTracker.setKeyValue(ev.value, ev.devid);
												break eventBlock;
											} else if (code == 57) {
												// Tracking id: store as key value if flagged
												SparseIntArray flagMap = callback.flagMap;
												if (flagMap != null && (flagMap.get(ev.devid, 0) & 4) != 0) {
													pointTracker.setKeyValue(ev.value, ev.devid);
												}
												break eventBlock;
											} else if (code == 1 || code == 54) {
												if (maxPt != null && maxPt.y > 0) {
													// Map Y axis
													mapPointY(cursorPoint, ev.value, maxPt.y, viewW, viewH, clipRect, touchRotationMode);
												} else {
													// No axis info: use raw value
													cursorPoint.y = ev.value;
												}
											} else if (code == 0 || code == 53) {
												if (maxPt != null && maxPt.x > 0) {
													// Map X axis
													mapPointX(cursorPoint, ev.value, maxPt.x, viewW, viewH, clipRect, touchRotationMode);
												} else {
													// No axis info: use raw value
													cursorPoint.x = ev.value;
												}
											} else {
												break eventBlock;
											}
										} else if (ev.type == 2) {
											// Relative movement
											Point moved = (Point) pointTracker.startPoints.getByKey(ev.devid);
											cursorPoint = moved;
											if (ev.code == 0) {
												moved.x += ev.value;
											} else if (ev.code == 1) {
												moved.y += ev.value;
											} else {
												break eventBlock;
											}
										} else {
											if (ev.type == 1) {
												// Key press outside codes 320..335
												if ((ev.code < 320 || ev.code > 335) && ev.value == 1) {
													hasLabel = true;
													// Key presses with value 1 outside 320..335 add "KEY
													// " to the label. They are shown at the next
													// delayable event.
													label = label + "KEY ";
													break eventBlock;
												}
											}
											if (ev.type == 5) {
												// Switch event
												hasLabel = true;
												label = label + "SW";
											}
											break eventBlock;
										}
										// Remember the moved touch for drawing
										short keyValue = ev.devid;
										// The key is built as in collectStrokePoints: device id in
										// the low 16 bits and the stored key value in the high 16
										// bits. startPoints and pendingKeys use the same keys.
										int newKey = keyValue | ((pointTracker.getKeyValue(keyValue) & 0xFFFF) << 16);
										if (!pendingKeys.contains(newKey)) {
											pendingKeys.add(newKey);
										}
									}
								}
							}
							lastIndex++;
						}
						lastIndex = 0;
						pointTracker.clear();
					}
				}
			}
			currentIndex++;
		}

		// All items processed: playback is finished
		finished = true;
		cursor.set(cursorPoint.x, cursorPoint.y);
		lastDrawnIndex = currentIndex;
		lastDrawnStroke = lastIndex;
		lastStrokeIndex = -1;
		lastRotation = -1;
		return cursor;
	}

	// Reset all playback state to initial values
	// Returns false if no items or invalid range
	public final boolean resetPlayback() {
		if (items == null || items.size() <= 0) return false;
		int itemCount = items.size() - 1;
		// Make sure the end is not before the start
		if (startIndex > endIndex) {
			// End may become larger than the last index here. It is clamped just below.
			endIndex = startIndex;
		}
		// Clamp startIndex and endIndex to [0, itemCount]
		int startPos = startIndex;
		int endPos = endIndex;
		if (startIndex < 0 || startIndex > itemCount) {
			startPos = 0;
		}
		if (endIndex < 0 || endIndex > itemCount) {
			endPos = itemCount;
		}
		// Validate range has non-null items
		int nonNullCount = 0;
		int idx = startPos;
		while (idx <= endPos) {
			if ((SearchEntry) items.get(idx) != null) {
				nonNullCount++;
			}
			idx++;
		}
		// A range with only null items cannot play, and the old state is left unchanged.
		if (nonNullCount <= 0) return false;
		// Apply new range
		startIndex = startPos;
		endIndex = endPos;
		lastFrameTime = System.currentTimeMillis();
		elapsedTime = 0L;
		pendingDelay = 0L;
		penaltyTime = 0L;
		currentIndex = startIndex;
		// Playback resumes at startOffset within the first item. startPlaybackRange always sets it
		// to 0.
		lastIndex = startOffset;
		lastDrawnIndex = -1;
		lastDrawnStroke = -1;
		// Reset stroke tracking and rotation
		lastStrokeIndex = -1;
		lastRotation = -1;
		finished = false;
		// Clear pending commands and state
		if (pendingCommands != null) {
			pendingCommands.clear();
		}
		lastDurationKey = 0;
		currentGlyph = null;
		pointTracker.clear();
		// Reset animation alphas
		hitPaint.setAlpha(128);
		fadePaint.setAlpha(0);
		// A new list is made, not cleared, so a list held elsewhere is left untouched.
		pendingKeys = new ArrayList<Integer>();
		hasLabel = false;
		stepNumber = 1;
		strokeCount = 0;
		label = "";
		return true;
	}
	// Pre-compute the first touch point for each SearchEntry item
	public final void buildHitPoints(int width, int height, boolean cacheMode) {
		if (hitPoints == null) {
			hitPoints = new ArrayList<Point>();
		}
		if (items == null || callback == null) return;
		hitPoints.clear();
		ArrayList<SearchEntry> single = new ArrayList<SearchEntry>();
		int count = items.size();
		int i = 0;
		while (i < count) {
			if ((SearchEntry) items.get(i) == null) {
				// A null is added for each item with no point, so indexes line up with items.
				hitPoints.add(null);
			} else {
				single.clear();
				single.add((SearchEntry) items.get(i));
				// Use rotation mode and calibration rect for point mapping
				int rotationMode = touchRotationMode;
				Rect calibRect = clipRect;
				ArrayList<Point> pts = collectStrokePoints(cacheMode, single,
						callback, width, height, rotationMode, calibRect);
				if (pts != null && pts.size() > 0) {
					hitPoints.add((Point) pts.get(0));
				} else {
					hitPoints.add(null);
				}
			}
			i++;
		}
	}
	// Initialize touch cursor point to the top-left or bottom-right corner
	public final void resetTouchPoints(int width, int height) {
		if (cursorPoint == null) {
			cursorPoint = new Point();
		}
		if (offsetPoint == null) {
			offsetPoint = new Point();
		}
		// Mode 2 of touchFlags starts at (width, height), others at (0, 0)
		if ((touchMode2 & 3) != 2) {
			cursorPoint.set(0, 0);
		} else {
			cursorPoint.set(width, height);
		}
		offsetPoint.set(0, 0);
		repeatCount = 0;
	}

}
