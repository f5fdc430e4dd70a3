/* Stand-in for the native library "SDL2": empty. Nothing calls into it; it exists so that
   System.loadLibrary("SDL2") succeeds. */
