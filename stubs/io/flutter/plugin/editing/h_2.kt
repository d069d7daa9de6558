// Stand-in for an outside class that can't be had here: ObjectPool only stores it as its
// Serializable elements, so this holds nothing.
package io.flutter.plugin.editing

import java.io.Serializable

class h_2 : Serializable
