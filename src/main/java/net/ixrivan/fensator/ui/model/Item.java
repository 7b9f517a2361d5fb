package net.ixrivan.fensator.ui.model;

/**
 * Item of a list shown for the current category; IxrivanApp only holds them.
 */
public class Item {
}
