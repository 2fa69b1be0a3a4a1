/*
 * Lets the user edit a color and an integer tolerance through two text fields, a swatch view and
 * two reset buttons, all found as children after inflation. A field is committed when it loses
 * focus. The color is parsed, made opaque, stored in color and painted onto the swatch. The
 * tolerance is parsed, clamped and written back as plain decimal. Each commit moves the replaced
 * committed value into the matching previous field, and the reset buttons step the field through
 * committed, previous and default values, skipping whichever one the field already shows.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EditColorView extends LinearLayout implements View.OnClickListener
{
    public EditColorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        colorView = findViewById(R.id.v_color);
        colorText = findViewById(R.id.editText_color);
        toleranceText = findViewById(R.id.editText_tolerance);
        resetColorButton = findViewById(R.id.button_resetcolor);
        resetToleranceButton = findViewById(R.id.button_resettolerance);
        // Both reset buttons are used without a null check, so the layout must provide them, while
        // the text fields and swatch may be absent.
        resetColorButton.setOnClickListener(this);
        resetToleranceButton.setOnClickListener(this);

        if (colorText != null) {
            colorText.setOnFocusChangeListener(new OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        updateColor();
                    }
                }
            });
        }
        if (toleranceText != null) {
            toleranceText.setOnFocusChangeListener(new OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        // Empty or unparsable text makes readTolerance fall back to 0, so that is
                        // what gets committed, and the replaced value is kept as
                        // previousTolerance.
                        final int pf = readTolerance(0);
                        if (pf != tolerance) {
                            if (tolerance != previousTolerance) {
                                previousTolerance = tolerance;
                            }
                            tolerance = pf;
                        }
                        // Writing the committed value back normalizes the text, so "0x10" becomes
                        // "16" and "-3" becomes "0".
                        toleranceText.setText("" + tolerance);
                    }
                }
            });
        }
    }

    public int readColor(int defColor) {
        int pc = defColor;
        if (colorText != null) {
            final Editable ed = colorText.getText();
            if (ed != null) {
                final String cs = ed.toString().trim();
                if (cs.length() != 0) {
                    // parseColor accepts forms such as #RRGGBB, #AARRGGBB and color names, and bad
                    // or empty text keeps defColor.
                    try {
                        pc = Color.parseColor(cs);
                    } catch (IllegalArgumentException ex) {
                    }
                }
            }
        }
        // Alpha is forced to 0xff, so "#80ff0000" yields 0xffff0000, and even a default of 0 comes
        // back as opaque black 0xff000000.
        return Color.rgb(Color.red(pc), Color.green(pc), Color.blue(pc));
    }

    public int readTolerance(int defTol) {
        int pf = defTol;
        if (toleranceText != null) {
            final Editable ed = toleranceText.getText();
            if (ed != null) {
                final String cs = ed.toString().trim();
                if (cs.length() != 0) {
                    try {
                        // decode takes decimal, 0x or # hex, and leading-zero octal, so "0x10" and
                        // "16" both give 16 while "010" gives 8.
                        pf = Integer.decode(cs);
                    } catch (NumberFormatException ex) {
                    }
                }
            }
        }
        if (pf < 0) {
            pf = 0;
        }
        return pf;
    }

    public void updateColor() {
        final int pc = readColor(0x00000000);
        // readColor returns only opaque values, so pc never equals the 0 sentinel, and the first
        // commit leaves previousColor unset because color is still 0.
        if (pc != color) {
            if (color != 0x00000000) {
                previousColor = color;
            }
            color = Color.rgb(Color.red(pc), Color.green(pc), Color.blue(pc));
            if (colorView != null) {
                // An existing ColorDrawable background is recolored in place, and any other
                // background is replaced.
                final Drawable drw = colorView.getBackground();
                if (drw != null && drw instanceof ColorDrawable) {
                    final ColorDrawable cd = (ColorDrawable) drw;
                    cd.setColor(color);
                } else {
                    colorView.setBackground(new ColorDrawable(color));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == resetColorButton) {
            final int pc = readColor(0x00000000);
            int next = 0x00000000;
            // The committed color is offered first unless it is what the field already shows.
            if (pc != color) {
                next = color;
            }
            // 0 marks an unset slot, so with field and committed color both 0xff0000ff and no
            // previous color, next falls through to defaultColor.
            if (next == 0x00000000 || pc == next) {
                next = previousColor;
            }
            if (next == 0x00000000 || pc == next) {
                next = defaultColor;
            }
            setColorValue(next);
        } else if (v == resetToleranceButton) {
            final int pf = readTolerance(0);
            int next = tolerance;
            // Unlike color, a tolerance of 0 is a real value here, so only equality with the field
            // skips a candidate.
            if (pf == next) {
                next = previousTolerance;
            }
            if (pf == next) {
                next = defaultTolerance;
            }
            setToleranceValue(next);
        }
    }

    public void setColorValue(int pc) {
        // Writes lowercase #rrggbb without alpha, e.g. 0xffff0000 becomes "#ff0000", then commits
        // it through updateColor.
        colorText.setText(String.format("#%1$02x%2$02x%3$02x", Color.red(pc), Color.green(pc), Color.blue(pc)));
        updateColor();
    }

    public void setToleranceValue(int pf) {
        toleranceText.setText("" + pf);
        // Re-reading applies the same decode and clamp as the focus handler, so the committed
        // value can differ from pf, e.g. -5 commits 0.
        final int pfx = readTolerance(0);
        if (pfx != tolerance) {
            if (tolerance != previousTolerance) {
                previousTolerance = tolerance;
            }
            tolerance = pfx;
        }
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        // Only the tolerance field receives the listener.
        toleranceText.setOnEditorActionListener(l);
    }


    public EditText colorText = null;
    public EditText toleranceText = null;
    public View colorView = null;
    public Button resetColorButton = null;
    public Button resetToleranceButton = null;
    public int defaultColor = 0xffff0000;
    public int defaultTolerance = 16;
    public int color = 0x00000000; // it is color+0xff000000, applied to ColorView Drawable
    /**
     * 0 means no earlier color has been committed yet.
     */
    public int previousColor = 0x00000000;
    public int tolerance = 0;
    public int previousTolerance = 0;
}
