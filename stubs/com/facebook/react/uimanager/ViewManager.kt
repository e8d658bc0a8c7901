/* Stand-in for React Native's view manager types; the app's packages expose none. */
package com.facebook.react.uimanager

abstract class ViewManager<T, C>

interface ReactShadowNode<T>
