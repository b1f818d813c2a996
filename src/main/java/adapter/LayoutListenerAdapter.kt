package adapter

import java.util.function.Consumer
import window.WindowLayoutState

/** Posts each new window layout state to the app's listener. */
class LayoutListenerAdapter(val consumer: Consumer<WindowLayoutState>)
