package window

/** The window's current layout: its display features, such as folds. */
class WindowLayoutState
