package com.pelrario.fishinphone.utils;

/**
 * Told by AnimalSpawner and CustomAnimationView when sprites are hit or all have left the screen.
 */
public interface SelectionListener {
    void onSelected(int hits);

    /**
     * Called each time a sprite has left the screen and been removed.
     */
    void onCleared();
}
