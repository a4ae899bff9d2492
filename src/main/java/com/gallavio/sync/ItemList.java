package com.gallavio.sync;

public class ItemList {
}
