package com.quabelix.ui.components;

import javax.swing.DefaultListModel;

/**
 * The list model of the application's lists.
 * @param <E> The type of the elements
 */
@SuppressWarnings("serial")
public class RefreshableListModel<E> extends DefaultListModel<E> {
}
