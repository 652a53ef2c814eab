package com.hp.ov.activator.inventory;

/**
 * The parent order of the inventory. The validation nodes only create one.
 */
public class ParentOrder {
}
