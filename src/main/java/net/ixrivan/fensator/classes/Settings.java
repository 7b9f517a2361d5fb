package net.ixrivan.fensator.classes;

/**
 * Settings of the viewer; IxrivanApp only holds them.
 */
public class Settings {
}
