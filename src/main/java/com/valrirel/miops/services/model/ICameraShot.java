package com.valrirel.miops.services.model;

/**
 * A shot queued on a camera control (ICameraControl.addShot).
 */
public interface ICameraShot {
}
