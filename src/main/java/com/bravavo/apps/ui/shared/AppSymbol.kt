package com.bravavo.apps.ui.shared

/** Symbols drawn by [AppIcon], each mapped to a drawable resource. */
enum class AppSymbol {
    /**
     * Adding a constant requires a matching drawable branch in AppIcon.
     */
    Chat, Book, Ai, User, Shield, ArrowRight, ArrowLeft,
    Settings, Edit, Logout, Palette, Lock, Search,
    AddFriend, Contacts, Inbox, Plus, Send, Refresh,
    History, Copy, Trash, Stop, Check, Document, Eye, Log, Grid, Info, Image
}
