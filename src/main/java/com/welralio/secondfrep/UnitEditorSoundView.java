package com.welralio.secondfrep;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Editor of a sound step (type 10): the sounds kept in the app's "f2snd" folder, one of which
 * the step plays (content), at a volume (fromIndex, percent) and so many times over
 * (reservedInt). Tapping a sound plays it and picks it; its small button deletes it; the last
 * cell imports a new one through the file sheet.
 */
public class UnitEditorSoundView extends UnitEditorControl {
    public final ArrayList<String> sounds = new ArrayList<>();
    public BaseAdapter adapter = null;
    public MediaPlayer mediaPlayer = null;
    public int loopsRemaining = 0;

    public UnitEditorSoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getEditorType() {
        return 10;
    }

    @Override
    public boolean isMultiline() {
        return false;
    }

    @Override
    public void onFinishInflate() {
        final GridView grid = findViewById(R.id.sound_grid);
        this.adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return sounds.size() + 1;
            }

            @Override
            public Object getItem(int position) {
                return position < sounds.size() ? sounds.get(position) : "";
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final ItemIconClickableView view = convertView instanceof ItemIconClickableView ? (ItemIconClickableView) convertView
                        : (ItemIconClickableView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_icon_clickable, parent, false);
                final String name = (String) getItem(position);
                final boolean selected = varState != null && name.equals(varState.content);
                if (name.length() == 0) {
                    view.bindLabel(R.drawable.ic_amf_add, getResources().getString(R.string.sound_add), "");
                } else {
                    view.bindLabel(selected ? R.drawable.ic_sound_selected : R.drawable.ic_sound, name, name);
                }
                view.setOnClickListener(new ItemTagClickListener(UnitEditorSoundView.this, 1));
                view.backwardListener = name.length() == 0 ? null : new ItemTagClickListener(UnitEditorSoundView.this, 0);
                view.updateButtons();
                return view;
            }
        };
        grid.setAdapter(this.adapter);
        reloadSounds();
        super.onFinishInflate();
    }

    @Override
    public void bindView(View view, AppEntry entry) {
        if (this.varState != null) {
            final TextView summary = findViewById(R.id.sound_summary);
            summary.setText(getResources().getString(R.string.sound_summary,
                    this.varState.content != null && this.varState.content.length() > 0 ? this.varState.content : "-",
                    this.varState.fromIndex, this.varState.reservedInt + 1));
        }
        this.adapter.notifyDataSetChanged();
        super.bindView(view, entry);
    }

    /** Lists the sound files again. */
    public final void reloadSounds() {
        this.sounds.clear();
        final File dir = getContext().getDir("f2snd", Context.MODE_PRIVATE);
        final String[] names = dir != null ? dir.list() : null;
        if (names != null) {
            Arrays.sort(names);
            this.sounds.addAll(Arrays.asList(names));
        }
    }

    /** The stream that previews play on. */
    public final int getPreviewTarget() {
        return AudioManager.STREAM_MUSIC;
    }

    /** Plays the sound at volume percent (0 is full), loops more times after the first. */
    public final void startPreview(int stream, String name, int volume, int loops) {
        stopPlayback();
        final File file = new File(getContext().getDir("f2snd", Context.MODE_PRIVATE), name);
        if (!file.isFile()) return;
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(stream).build());
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            player.release();
            return;
        }
        final float level = volume > 0 && volume <= 100 ? volume / 100f : 1f;
        player.setVolume(level, level);
        this.loopsRemaining = loops;
        player.setOnCompletionListener(new RepeatingCompletionListener(this));
        this.mediaPlayer = player;
        player.start();
    }

    public final void stopPlayback() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        this.loopsRemaining = 0;
    }

    /** The step plays this sound; returns whether that changed it. */
    public final boolean selectSound(String name) {
        if (this.varState == null || name == null || name.equals(this.varState.content)) return false;
        this.varState.content = name;
        return true;
    }
}
