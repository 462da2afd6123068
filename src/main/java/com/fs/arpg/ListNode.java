package com.fs.arpg;

public final class ListNode { ListNode next; Sprite sprites; int key; }
