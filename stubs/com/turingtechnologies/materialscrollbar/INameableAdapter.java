/*
 * Stand-in for com.turingtechnologies:materialscrollbar, which no registry serves here: an adapter
 * that names the letter of each row for the scroll bar's indicator.
 */
package com.turingtechnologies.materialscrollbar;

public interface INameableAdapter {
    Character getCharacterForElement(int element);
}
