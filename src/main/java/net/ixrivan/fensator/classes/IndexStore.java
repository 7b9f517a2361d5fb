package net.ixrivan.fensator.classes;

/**
 * Index of the labels; IxrivanApp only holds it.
 */
public class IndexStore {
}
