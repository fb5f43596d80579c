package com.squareup.ui.market.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.tooling.preview.Preview
import com.squareup.sdk.mobilepayments.builder.R
import com.squareup.ui.market.components.core.MarketComboboxId
import com.squareup.ui.market.components.defaults.KeyboardDefaults
import com.squareup.ui.market.components.internal.DropdownState
import com.squareup.ui.market.components.internal.WidthAwareContainerDropdown
import com.squareup.ui.market.core.components.error.ErrorState
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.marketStylesheet
import com.squareup.ui.market.core.theme.styles.MarketComboboxStyle
import com.squareup.ui.market.dimension.toComposeDp
import com.squareup.ui.market.modifiers.marketId
import com.squareup.ui.market.text.TextValue
import com.squareup.ui.preview.data.preview.MarketPreviewWrapper
import com.squareup.ui.preview.data.preview.PreviewMarketThemes
import com.squareup.ui.preview.data.preview.previewMarketThemes
import com.squareup.ui.utils.compose.OneShotEffect
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * A zero-width character put in front of the query to detect a backspace on an empty query.
 * */
internal const val SENTINEL = "\u200B"

/**
 * A predefined set of flavors used in the combobox previews.
 */
private val comboFlavors = listOf(
  "Cheddar",
  "Pretzel",
  "Sour Cream",
  "Salt & Vinegar",
  "BBQ",
  "Jalapeno",
  "Buffalo",
  "Ranch",
  "Pepperoni",
  "Chili",
  "Salsa",
  "Sriracha",
  "Wasabi",
  "Soy Sauce",
  "Teriyaki",
  "Honey Mustard",
)

/**
 * Combobox that shows the given options in a dropdown below its input.
 *
 * @param query The target user input.
 * @param onQueryChange callback for query change.
 * @param options The list of options to be displayed.
 * @param modifier The modifier to be applied to the input.
 * @param tags Tags to be displayed as leading icons
 * @param inputType InputType used to render the input.
 * @param popoverType MarketPopoverType to be applied to the dropdown.
 * @param interactionSource The interaction source for the input.
 * @param style The combobox style to be used.
 * @param onDropdownDismissed A callback to be invoked when the dropdown is dismissed.
 */
@Composable
public fun MarketCombobox(
  query: TextFieldValue,
  onQueryChange: (TextFieldValue) -> Unit,
  options: ImmutableList<OptionData>,
  modifier: Modifier = Modifier,
  tags: ImmutableList<TagData>? = null,
  inputType: InputType = InputType.Search(),
  popoverType: MarketPopoverType = MarketPopoverType.COMBOBOX,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  style: MarketComboboxStyle = MarketContext.marketStylesheet().comboboxStyle(),
  onDropdownDismissed: (() -> Unit)? = null,
) {
  // Starts true, but the dropdown opens only once the field is also focused and there is at least
  // one option, so this alone never opens it.
  var showDropdown by remember { mutableStateOf(true) }
  // Only handed on when the caller passed a callback, so a null caller callback still reaches the
  // dropdown as null.
  val dropdownDismissed = rememberOnDropdownDismissedCallback(onDropdownDismissed)

  // After the user closes the dropdown, pressing and releasing the field sets showDropdown back to
  // true.
  ReopenDropdownOnFieldRelease(
    showDropdown = showDropdown,
    interactionSource = interactionSource,
    onShowDropdownChange = { showDropdown = it },
  )
  // Focus comes from the same interactionSource given to the input, so focusing either input copy
  // counts.
  val isFocused by interactionSource.collectIsFocusedAsState()

  // Sums each option's count rather than the list size, so an entry that counts as several rows
  // adds all of them.
  val optionCount = options.sumOf { it.count }

  // Keyed on all three inputs, so the state is rebuilt whenever focus, showDropdown or the total
  // count changes. For example, focused with showDropdown true but a total of 0 gives Closed.
  val dropdownState by remember(isFocused, showDropdown, optionCount) {
    mutableStateOf(
      if (isFocused && showDropdown && options.sumOf { it.count } > 0)
        DropdownState.Open
      else
        DropdownState.Closed,
    )
  }
  // A null list and an empty list both mean no tags.
  val hasTags = !tags.isNullOrEmpty()
  // -1 means no tag is focused.
  var focusedTagIndex by remember { mutableStateOf(-1) }

  /**
   * The input field of the combobox.
   *
   * @param isSheetAnchor Whether this input is the anchor of a sheet popover.
   */
  @Composable
  fun Input(isSheetAnchor: Boolean) {
    // A null error text from the surrounding field container means the input is not in error.
    val fieldContainerError = LocalMarketFieldContainerErrorText.current
    val isError = fieldContainerError != null
    // Falls back to a generic invalid-input description when the container gives no error text.
    val errorStateDescription =
      fieldContainerError
        ?: stringResource(R.string.error_state_invalid_input)
    // When there are tags and the query is empty, a zero-width sentinel is put in front of the
    // query so that a backspace on the empty query can be detected: deleting the sentinel first
    // focuses the last tag, and deleting it again while that tag is focused triggers the tag's
    // click action. The sentinel is stripped before the query is passed on.
    val shouldUseSentinel = hasTags && query.text.isEmpty()
    // The sentinel also shifts the selection by one, so the cursor sits after it and a backspace
    // deletes it.
    val inputValue = if (shouldUseSentinel) addSentinel(query) else query
    val inputModifier = modifier
      .semantics {
        // The error semantics are set only while in error, so assistive services hear no error
        // otherwise.
        if (isError) error(errorStateDescription)
      }
    inputType.Content(
      inputValue,
      {
        // A first backspace focuses the last tag. A second backspace while that tag is focused
        // calls its onClick and clears the focus.
        if (shouldUseSentinel && detectSentinelDeletion(inputValue, it)) {
          // shouldUseSentinel requires hasTags, so tags is non-null and non-empty here. The -1
          // fallback is never the result.
          val lastTagIndex = tags?.lastIndex ?: -1
          if (focusedTagIndex == lastTagIndex) {
            // Reached only when the last tag was already focused by an earlier backspace.
            tags!!.last().onClick()
            focusedTagIndex = -1
          } else {
            focusedTagIndex = lastTagIndex
          }
          // The unchanged query is reported, so the next composition puts the sentinel back and
          // another backspace can be detected.
          onQueryChange(query)
        } else {
          // Any other edit clears tag focus, so a later backspace starts the two-step sequence
          // again.
          focusedTagIndex = -1
          // Callers never see the sentinel. A value without one is passed through unchanged.
          onQueryChange(removeSentinel(it))
        }
      },
      tags,
      focusedTagIndex,
      interactionSource,
      isSheetAnchor,
      dropdownState,
      inputModifier,
      style,
    )
  }

  // Both input copies share the same query, tag focus and interactionSource.
  MarketCombobox(
    input = {
      Input(isSheetAnchor = popoverType == MarketPopoverType.SHEET)
    },
    dropdown = { paddingValues ->
      if (popoverType == MarketPopoverType.SHEET) {
        // A sheet covers the anchor, so the input is repeated on top of the options.
        Box(
          modifier = Modifier.padding(
            start = paddingValues.calculateStartPadding(LocalLayoutDirection.current),
            end = paddingValues.calculateEndPadding(LocalLayoutDirection.current),
            top = paddingValues.calculateTopPadding(),
          ),
        ) {
          // The copy inside the sheet is not the anchor, so it is told isSheetAnchor = false.
          Input(isSheetAnchor = false)
        }
      }
      MarketComboboxDropdown(
        paddingValues = paddingValues,
        options = options,
        query = query,
        style = style,
      )
    },
    showDropdown = showDropdown,
    onDropdownStateChange = { showDropdown = it },
    dropdownState = dropdownState,
    optionCount = optionCount,
    popoverType = popoverType,
    style = style,
    onDropdownDismissed = if (onDropdownDismissed != null) dropdownDismissed else null,
  )
}

/**
 * Remembers a stable callback that always invokes the latest [onDropdownDismissed].
 *
 * @param onDropdownDismissed A callback to be invoked when the dropdown is dismissed.
 */
@Composable
private fun rememberOnDropdownDismissedCallback(
  onDropdownDismissed: (() -> Unit)?,
): () -> Unit {
  // Holds the newest callback, so the remembered lambda below never goes stale.
  val latestOnDropdownDismissed = rememberUpdatedState(onDropdownDismissed)
  // The remembered lambda keeps the same identity across recompositions, so the dropdown sees one
  // stable callback.
  return remember {
    {
      latestOnDropdownDismissed.value?.invoke()
    }
  }
}

/**
 * Composable that reopens the dropdown when the field is released.
 *
 * @param showDropdown Whether the dropdown is currently open.
 * @param interactionSource The interaction source for the focus target.
 * @param onShowDropdownChange A callback to be invoked when the dropdown should be reopened.
 */
@Composable
private fun ReopenDropdownOnFieldRelease(
  showDropdown: Boolean,
  interactionSource: MutableInteractionSource,
  onShowDropdownChange: (Boolean) -> Unit,
) {
  // The collector below runs for a long time. This lets it call the newest lambda without
  // restarting.
  val latestOnShowDropdownChange by
    rememberUpdatedState(onShowDropdownChange)
  // The effect is composed only while closed. Once showDropdown turns true it leaves composition
  // and its collection is cancelled.
  if (!showDropdown) {
    LaunchedEffect(interactionSource) {
      // Consecutive equal interactions are dropped, so only a change to a Release reopens the
      // dropdown.
      interactionSource.interactions
        .distinctUntilChanged()
        .collect { interaction ->
          if (interaction is PressInteraction.Release) {
            latestOnShowDropdownChange(true)
          }
        }
    }
  }
}

/**
 * Indicates whether the sentinel at the start of [previousQuery] was deleted in [newQuery].
 */
internal fun detectSentinelDeletion(
  previousQuery: TextFieldValue,
  newQuery: TextFieldValue,
): Boolean = previousQuery.text.startsWith(SENTINEL) &&
  !newQuery.text.startsWith(SENTINEL) &&
  previousQuery.text.removePrefix(SENTINEL) == newQuery.text

/**
 * Adds a zero-width character ("sentinel") to the beginning of the text field value to detect if
 * the user pressed backspace at the beginning of the query.
 * Note: The sentinel is added to the beginning of the text field value if it is not already present.
 */
internal fun addSentinel(value: TextFieldValue): TextFieldValue =
  if (value.text.startsWith(SENTINEL)) {
    // Returned as is, so the sentinel is never doubled.
    value
  } else {
    // Example: an empty query with selection (0, 0) becomes the sentinel alone with selection (1,
    // 1).
    value.copy(
      text = SENTINEL + value.text,
      selection = TextRange(
        value.selection.start + 1,
        value.selection.end + 1,
      ),
    )
  }

/**
 * Removes the sentinel from the text field value.
 */
internal fun removeSentinel(value: TextFieldValue): TextFieldValue {
  // The index of the first sentinel decides how selection positions move.
  val index = value.text.indexOf(SENTINEL)
  if (index == -1) return value

  // Positions at or before the sentinel stay put, and later ones move back by one. Example: with
  // the sentinel at 0 and the cursor at 4 in a four-character text, the cursor becomes 3 in the
  // three-character result.
  fun adjustPosition(originalPosition: Int): Int =
    if (originalPosition <= index) originalPosition else (originalPosition - 1).coerceAtLeast(0)

  return value.copy(
    text = value.text.replace(SENTINEL, ""),
    selection = TextRange(
      adjustPosition(value.selection.start),
      adjustPosition(value.selection.end),
    ),
  )
}

/**
 * Composable that displays the MarketCombobox Dropdown Content.
 *
 * @param paddingValues The padding values to be applied to the dropdown.
 * @param options The list of options to be displayed.
 * @param modifier The modifier to be applied to the dropdown.
 * @param query The target user input passed to each option's content.
 * @param style The combobox style to be used.
 * */
@Composable
public fun MarketComboboxDropdown(
  paddingValues: PaddingValues,
  options: ImmutableList<OptionData>,
  modifier: Modifier = Modifier,
  query: TextFieldValue = TextFieldValue(""),
  style: MarketComboboxStyle = MarketContext.marketStylesheet().comboboxStyle(),
) {
  // Padding is applied inside the scroll, so it scrolls with the options rather than staying
  // fixed.
  Column(
    modifier = modifier
      .verticalScroll(rememberScrollState())
      .padding(paddingValues),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // An empty list composes nothing, so last() is never called on it. The item equal to the last
    // element is told it is last.
    options.forEach { item ->
      item.Content(item == options.last(), query, style)
    }
  }
}

/**
 * A component that displays a combobox with customizable input and dropdown content.
 *
 * @param input A composable that defines the input field of the combobox.
 * @param dropdown A composable that defines the dropdown for the combobox.
 * @param showDropdown Whether the dropdown is currently open.
 * @param onDropdownStateChange A callback to be invoked when the dropdown state changes.
 * @param dropdownState The current state of the dropdown.
 * @param optionCount The number of options displayed in the dropdown.
 * @param modifier The modifier to be applied to the combobox.
 * @param popoverType The type of popover to be used for the dropdown.
 * @param style The combobox style to be used.
 * @param onDropdownDismissed A callback to be invoked when the dropdown is dismissed.
 */
@Composable
private fun MarketCombobox(
  input: @Composable () -> Unit,
  dropdown: @Composable (PaddingValues) -> Unit,
  showDropdown: Boolean,
  onDropdownStateChange: (Boolean) -> Unit,
  dropdownState: DropdownState,
  optionCount: Int,
  modifier: Modifier = Modifier,
  popoverType: MarketPopoverType = MarketPopoverType.COMBOBOX,
  style: MarketComboboxStyle = MarketContext.marketStylesheet().comboboxStyle(),
  onDropdownDismissed: (() -> Unit)? = null,
) {
  // Resolved here because the effects below run outside composition and cannot read resources.
  val openAnnouncement = stringResource(R.string.market_combobox_announcement_dropdown_opened)
  val dropdownPaneTitle = stringResource(R.string.market_combobox_pane_title)
  // Toggling flips showDropdown and closing sets it false. Either way it stays closed until a
  // press release on the field reopens it.
  WidthAwareContainerDropdown(
    state = dropdownState,
    onToggle = { onDropdownStateChange(!showDropdown) },
    onClose = { onDropdownStateChange(false) },
    dropdownContent = { paddingValues ->
      Column(
        modifier = Modifier.marketId(MarketComboboxId.DropdownId),
      ) {
        val view = LocalView.current
        // Uses the summed option count for both the plural choice and the number shown.
        val countContentDescription = pluralStringResource(
          id = R.plurals.market_combobox_announcement_options_count,
          count = optionCount,
          optionCount,
        )
        // Restarted only when the count changes, so the count is re-announced as filtering changes
        // it.
        LaunchedEffect(optionCount) {
          view.announceForAccessibility(countContentDescription)
        }
        // Restarted only when the title changes, so the pane title is announced once as the
        // dropdown opens, not on every recomposition.
        LaunchedEffect(dropdownPaneTitle) {
          view.announceForAccessibility(dropdownPaneTitle)
        }
        dropdown(paddingValues)
      }
    },
    modifier = modifier,
    onDropdownDismissed = onDropdownDismissed,
    popoverType = popoverType,
    popoverStyle = style.popoverStyle,
  ) {
    input()
  }
  val localView = LocalView.current
  // Announce the opening only while the dropdown is actually open.
  if (dropdownState == DropdownState.Open) {
    // Composed only while Open, so each close and reopen composes it again and repeats the
    // announcement.
    OneShotEffect(localView) {
      localView.announceForAccessibility(openAnnouncement)
    }
  }
}

/**
 * A convenience search field component that allows input of query tags.
 *
 * @param query The query.
 * @param onValueChange The action to perform on value change.
 * @param modifier The modifier applied to the search field.
 * @param tags The ImmutableList of tag data.
 * @param focusedTagIndex The index of the focused tag.
 * @param onSearchKeyPress Callback when the Keyboard action (Enter) is pressed in the search field.
 * @param enabled The search action is enabled or not.
 * @param label Label displayed when field is empty.
 * @param onBackArrowPress  Back arrow pressed.
 * @param onCancelPressed On Cancel Pressed Handler.
 * @param allowActiveMode Allow composable to render into the tree without automatically setting the active mode.
 * @param keyboardActions The Keyboard action is selected.
 * @param keyboardOptions the keyboard configuration.
 * @param suggestionsEnabled Whether user suggestions are enabled.
 * @param readOnly the value of the text field can be changed or not.
 * @param interactionSource The [InteractionSource] representing the stream of interactions for this combobox.
 * @param style The global style configuration
 */
@Composable
private fun MarketComboboxSearchField(
  query: TextFieldValue,
  onValueChange: (TextFieldValue) -> Unit,
  modifier: Modifier = Modifier,
  tags: ImmutableList<TagData>? = null,
  focusedTagIndex: Int = -1,
  onSearchKeyPress: (() -> Unit)? = null,
  enabled: Boolean = true,
  label: String = stringResource(R.string.market_search_label),
  onBackArrowPress: (() -> Unit)? = null,
  onCancelPressed: (() -> Unit)? = null,
  allowActiveMode: Boolean = true,
  keyboardActions: KeyboardActions? = null,
  keyboardOptions: KeyboardOptions = KeyboardDefaults.options().copy(imeAction = ImeAction.Search),
  suggestionsEnabled: Boolean? = null,
  readOnly: Boolean = false,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  style: MarketComboboxStyle = MarketContext.marketStylesheet().comboboxStyle(),
) {
  // With no tags the search field gets no leading slot at all, not an empty Row.
  val leading: (@Composable () -> Unit)? = if (tags.isNullOrEmpty()) {
    null
  } else {
    {
      Row(horizontalArrangement = Arrangement.spacedBy(style.tagHorizontalSpacing.toComposeDp())) {
        tags.forEachIndexed { index, tag ->
          val isFocused = index == focusedTagIndex
          // Only the tag whose index matches focusedTagIndex is drawn focused. With -1 none are.
          tag.Content(style, isFocused)
        }
      }
    }
  }
  MarketSearchField(
    value = query,
    onValueChange = onValueChange,
    modifier = modifier.marketId(MarketComboboxId.SearchFieldId),
    leading = leading,
    onSearchKeyPress = onSearchKeyPress,
    enabled = enabled,
    label = label,
    onBackArrowPress = onBackArrowPress,
    onCancelPressed = onCancelPressed,
    allowActiveMode = allowActiveMode,
    keyboardActions = keyboardActions,
    keyboardOptions = keyboardOptions,
    suggestionsEnabled = suggestionsEnabled,
    readOnly = readOnly,
    interactionSource = interactionSource,
    style = style.searchFieldStyle,
  )
}

/**
 * A convenience select field component that allows input of query tags and a dropdown chevron.
 *
 * @param query current text to be displayed.
 * @param onValueChange callback for value change in this TextField.
 * @param label Creates a floating label above the text.
 * @param dropdownChevronState The state shown by the trailing chevron, or null for no chevron.
 * @param modifier The modifier applied to the select field.
 * @param tags The ImmutableList of tag data.
 * @param focusedTagIndex The index of the focused tag.
 * @param enabled Whether the field is enabled.
 * @param error The error state.
 * @param keyboardActions The Keyboard action is selected.
 * @param keyboardOptions the keyboard configuration.
 * @param readOnly the value of the text field can be changed or not.
 * @param interactionSource The [InteractionSource] representing the stream of interactions for this combobox.
 * @param style The global style configuration for combobox
 */
@Composable
private fun MarketComboboxSelectField(
  query: TextFieldValue,
  onValueChange: (TextFieldValue) -> Unit,
  label: String,
  dropdownChevronState: DropdownState?,
  modifier: Modifier = Modifier,
  tags: ImmutableList<TagData>? = null,
  focusedTagIndex: Int = -1,
  enabled: Boolean = true,
  error: ErrorState = ErrorState.None,
  keyboardActions: KeyboardActions = KeyboardActions.Default,
  keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
  readOnly: Boolean = false,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  style: MarketComboboxStyle = MarketContext.marketStylesheet().comboboxStyle(),
) {
  // Only an Error state supplies a message. isError below is set for any state other than None.
  MarketFieldContainer(
    modifier = modifier,
    errorMessage = if (error is ErrorState.Error) error.errorMessage else null,
    style = style.fieldContainerStyle,
  ) {
    MarketTextField(
      value = query,
      onValueChange = onValueChange,
      label = label,
      modifier = Modifier.marketId(MarketComboboxId.SelectFieldId),
      leadingIcon = if (tags.isNullOrEmpty()) {
        null
      } else {
        {
          Row {
            tags.forEachIndexed { index, tag ->
              tag.Content(style, index == focusedTagIndex)
            }
          }
        }
      },
      trailingIcon = if (dropdownChevronState == null) {
        // A null chevron state leaves the field without a trailing icon.
        null
      } else {
        {
          DropdownChevron(dropdownChevronState, interactionSource, enabled)
        }
      },
      enabled = enabled,
      isError = error != ErrorState.None,
      keyboardOptions = keyboardOptions,
      keyboardActions = keyboardActions,
      readOnly = readOnly,
      interactionSource = interactionSource,
      style = style.selectFieldStyle,
    )
  }
}

/**
 * The kind of input a [MarketCombobox] shows: a search field, or a select field under a [label]
 * with a chevron. The input that a sheet covers is read-only; its copy in the sheet takes the
 * typing.
 */
public sealed class InputType {
  public class Search : InputType()

  public class Select(internal val label: String) : InputType()

  @Composable
  internal fun Content(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    tags: ImmutableList<TagData>?,
    focusedTagIndex: Int,
    interactionSource: MutableInteractionSource,
    isSheetAnchor: Boolean,
    dropdownState: DropdownState,
    modifier: Modifier,
    style: MarketComboboxStyle,
  ) {
    when (this) {
      is Search -> MarketComboboxSearchField(
        value, onValueChange, modifier, tags, focusedTagIndex,
        readOnly = isSheetAnchor, interactionSource = interactionSource, style = style,
      )
      is Select -> MarketComboboxSelectField(
        value, onValueChange, label, dropdownState, modifier, tags, focusedTagIndex,
        readOnly = isSheetAnchor, interactionSource = interactionSource, style = style,
      )
    }
  }
}

/**
 * The combobox style of this stylesheet.
 */
public fun MarketStylesheet.comboboxStyle(): MarketComboboxStyle = comboboxStyle

/**
 * Preview for the MarketCombobox component.
 */
@Preview
@Composable
internal fun MarketComboboxPreview() {
  // With "Pep" the only match below is "Pepperoni".
  var query by remember { mutableStateOf(TextFieldValue("Pep")) }
  val tags = remember { mutableStateListOf<String>() }
  // Options are filtered case-insensitively by the query, exclude already-tagged flavors, and are
  // sorted by name. Derived state recomputes them when a tag is added or removed.
  val options by remember(query.text) {
    derivedStateOf {
      comboFlavors
        .filter { it.contains(query.text, ignoreCase = true) }
        .filterNot { it in tags }
        .sortedBy { it }
        .map {
          // Choosing an option stores only its text as a tag. Tag data is rebuilt from these
          // strings below.
          OptionData.TextOption(
            value = TextValue(it),
            action = {
              tags += TagData.Tag(
                text = it,
                onClick = { tags -= it },
                contentDescription = "Remove tag",
              ).text
            },
          )
        }
        .toImmutableList()
    }
  }
  PreviewMarketThemes {
    MarketCombobox(
      query = query,
      onQueryChange = { query = it },
      options = options,
      tags = tags
        .map {
          // Rebuilt on each recomposition. Clicking a tag removes its text from the list.
          TagData.Tag(
            text = it,
            onClick = { tags -= it },
            contentDescription = "Remove tag",
          )
        }
        .toImmutableList(),
      popoverType = MarketPopoverType.COMBOBOX,
    )
  }
}

/**
 * Preview for the MarketComboboxSelectField component.
 */
@Preview
@Composable
internal fun MarketComboboxPreviewSelectField() {
  MarketPreviewWrapper(
    previewDecorators = arrayOf(previewMarketThemes()),
  ) {
  }
}

/**
 * Preview for the MarketCombobox component with option rows.
 */
@Preview
@Composable
internal fun MarketComboboxRowsPreview() {
  MarketPreviewWrapper(
    previewDecorators = arrayOf(previewMarketThemes()),
  ) {
  }
}

/**
 * Preview for the MarketCombobox component when
 * receiving No Options
 */
@Preview
@Composable
internal fun MarketComboboxEmptyPreview() {
  MarketPreviewWrapper(
    previewDecorators = arrayOf(previewMarketThemes()),
  ) {
  }
}

/**
 * Preview for the MarketCombobox component with Tags
 */
@Preview
@Composable
internal fun MarketComboboxPreviewTags() {
  MarketPreviewWrapper(
    previewDecorators = arrayOf(previewMarketThemes()),
  ) {
  }
}

/**
 * MarketComboboxDropdown preview
 */
@Preview
@Composable
internal fun MarketComboboxDropdownPreview() {
  MarketPreviewWrapper(
    previewDecorators = arrayOf(previewMarketThemes()),
  ) {
  }
}
