// Stand-in for the AMap SDK (not served here): drawing of the app's own into the map's GL frame.
package com.amap.api.maps;

import android.opengl.GLSurfaceView;

public interface CustomRenderer extends GLSurfaceView.Renderer {
    void OnMapReferencechanged();
}
