/* Stand-in for the app's native library libYouFace.so: the home screen loads it with
 * System.loadLibrary("YouFace"); the image work itself is done by stubs/com/yubitu/android/YouFace/NativeFunc.java. */
int JNI_OnLoad(void *vm, void *reserved) { return 0x00010006; /* JNI_VERSION_1_6 */ }
