/*
 * Stand-in for SDL's org.libsdl.app.SDLActivity. The SDL runtime and the native game it loads
 * (getLibraries, then SDL_main with getArguments) are the engine, which is not rebuilt here: this
 * plain Activity loads nothing native, so that GameActivity's own setup runs on a host without it.
 */
package org.libsdl.app;

import android.app.Activity;

public class SDLActivity extends Activity {
    protected String[] getLibraries() {
        return new String[]{"SDL3", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }
}
