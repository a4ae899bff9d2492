package com.gallavio.sync;

public class LogoutTrigger {
}
