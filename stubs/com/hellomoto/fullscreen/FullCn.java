// Stand-in for the phone-porting library's full-screen canvas class: imported, never called.
package com.hellomoto.fullscreen;

public class FullCn {
}
