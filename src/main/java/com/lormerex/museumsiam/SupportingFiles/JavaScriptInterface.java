package com.lormerex.museumsiam.SupportingFiles;

import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

public class JavaScriptInterface {

    // Layout this interface was created with
    View layout;

    /**
     * Stores the layout for use by methods that JavaScript calls.
     */
    public JavaScriptInterface(RelativeLayout relativeLayout){
        layout = relativeLayout;
    }

    // Called from JavaScript when the video is ready; nothing to do here
    @JavascriptInterface
    public void videoReady(){
    }
}
