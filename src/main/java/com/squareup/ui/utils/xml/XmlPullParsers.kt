package com.squareup.ui.utils.xml

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParser.END_DOCUMENT
import org.xmlpull.v1.XmlPullParser.END_TAG
import org.xmlpull.v1.XmlPullParser.START_TAG

/**
 * From a tag's start (or the document's start), moves to its first child tag. Returns false,
 * on the tag's end, when it has none.
 */
fun XmlPullParser.nextChildTag(): Boolean {
  val parentDepth = depth
  while (true) {
    when (next()) {
      START_TAG -> if (depth == parentDepth + 1) return true
      END_TAG -> if (depth == parentDepth) return false
      END_DOCUMENT -> return false
    }
  }
}

/**
 * From a tag's start, or its end when its children were visited, moves to its next sibling tag.
 * Returns false, on the parent's end, when there is none.
 */
fun XmlPullParser.nextSiblingTag(): Boolean {
  val tagDepth = depth
  if (eventType == START_TAG) {
    while (!(next() == END_TAG && depth == tagDepth)) {
      if (eventType == END_DOCUMENT) return false
    }
  }
  while (true) {
    when (next()) {
      START_TAG -> if (depth == tagDepth) return true
      END_TAG -> if (depth < tagDepth) return false
      END_DOCUMENT -> return false
    }
  }
}
