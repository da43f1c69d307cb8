package com.lorriro.isp.customer

// A yes/no question: q and sub are the question and its sub-line, yes/no the text for each answer,
// yesL/noL the button labels.
class Q(
    val q: String,
    val sub: String,
    val yes: String,
    val no: String,
    val yesL: String = "হ্যাঁ",
    val noL: String = "না",
)
