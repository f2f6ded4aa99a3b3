/*
 * Declares camera control: adding shots, stopping them, and opening or closing the shutter.
 */
package com.valrirel.miops.services;

import com.valrirel.miops.services.model.ICameraShot;

interface ICameraControl {
    void addShot(ICameraShot shot);
    void stopShots();
    void openShutter(float aTimeToOpen);
    void closeShutter();
}
