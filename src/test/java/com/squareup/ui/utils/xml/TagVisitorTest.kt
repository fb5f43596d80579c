/*
 * Tests TagVisitor on the compiled XML of a framework animation, paired with an AttributeSet view
 * of the same parser. The tests walk the root by an expected name and the children either all or
 * by name. They read plain attributes and, through a theme, styled ones. visitRoot returns its
 * block's result and throws IllegalArgumentException when the root has another name.
 */
package com.squareup.ui.utils.xml

import android.app.Application
import android.util.Xml
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TagVisitorTest {
  private val resources = ApplicationProvider.getApplicationContext<Application>().resources

  /** The framework's compiled `<set>` with a `<translate>` and an `<alpha>` child. */
  private fun visitor() =
    resources.getXml(android.R.anim.slide_in_left).let { TagVisitor(it, Xml.asAttributeSet(it)) }

  @Test fun visitsRootChildrenAndAttributes() {
    val seen = mutableListOf<String>()
    // The root must be named "set" for the block to run.
    visitor().visitRoot("set") {
      visitChildren { child ->
        child.visitAttributes { seen += "${child.name}.${it.name}" }
        // Descends into a child with no children: its sibling is still reached.
        child.visitChildren { seen += "grandchild" }
      }
    }
    // Each child's attributes come in the order they appear in the compiled XML, and "grandchild"
    // is absent because the leaf children have no children.
    assertEquals(
      listOf(
        "translate.duration", "translate.fromXDelta", "translate.toXDelta",
        "alpha.duration", "alpha.fromAlpha", "alpha.toAlpha",
      ),
      seen,
    )
  }

  @Test fun visitsChildrenByNameWithStyledAttributes() {
    val durations = mutableListOf<Int>()
    // With no name given, any root is accepted; the block's value, the root name, is returned.
    val root = visitor().visitRoot {
      // Only the "alpha" child is visited; "translate" is skipped.
      visitChildren("alpha") { child ->
        child.visitStyledAttributes(resources.newTheme(), intArrayOf(android.R.attr.duration)) {
          if (it.nameResource == android.R.attr.duration) durations += it.styled.getInt(0, -1)
        }
      }
      name
    }
    assertEquals("set", root)
    // The alpha duration resolves to the framework's config_mediumAnimTime integer, so the styled
    // lookup has followed the resource reference.
    assertEquals(listOf(resources.getInteger(android.R.integer.config_mediumAnimTime)), durations)
  }

  @Test(expected = IllegalArgumentException::class)
  fun otherRootNameThrows() {
    // The root is "set", not "menu", so visitRoot throws before the block runs.
    visitor().visitRoot("menu") {}
  }
}
