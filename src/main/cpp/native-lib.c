/* The app's native library: MainActivity loads it at start-up and declares no native method. */
