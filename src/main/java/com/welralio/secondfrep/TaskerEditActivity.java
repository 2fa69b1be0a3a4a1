package com.welralio.secondfrep;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The edit screen of the Tasker (Locale) plug-in. Here only its name, which FrepStorage's query
 * intent carries; the screen itself comes with the other entry points.
 */
public class TaskerEditActivity extends AppCompatActivity {
}
