/*
 * Stand-in for React Native's ReactActivity. React Native is a host (a JavaScript engine and its
 * native bridge) that cannot run on the JVM, so this plain Activity only shows the name of the
 * main component that the app registers from JavaScript.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public abstract class ReactActivity extends Activity {

    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(getMainComponentName());
        setContentView(view);
    }
}
