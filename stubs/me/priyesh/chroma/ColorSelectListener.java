// Stand-in for Chroma's ColorSelectListener (library not available here): told the colour picked in ChromaDialog.
package me.priyesh.chroma;

public interface ColorSelectListener {
    void onColorSelected(int color);
}
