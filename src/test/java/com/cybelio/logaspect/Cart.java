/*
 * A tiny program whose add method builds a nested Item, giving the interceptor a method, a
 * constructor and a main to trace.
 */
package com.cybelio.logaspect;

// a woven class: the tests call it, and a child JVM runs its main as a user's program
public class Cart {
  public static void main(String[] args) {
    new Cart().add(1, "apple");
  }

  int add(int count, String name) {
    new Item(name);
    return count;
  }

  static class Item {
    Item(String name) {
    }
  }
}
