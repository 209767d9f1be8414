// Stand-in for the Flutter engine's FlutterView: a plain FrameLayout, with nothing rendered.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
    public FlutterView(Context context) {
        super(context);
    }
}
