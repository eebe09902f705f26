/*
 * A single-line text field where the caller owns the String but a remembered TextFieldValue keeps
 * the caret and selection across recompositions. On each composition the held text is compared
 * with value; if the caller's text differs, that text is shown with the caret at its end. Edits
 * always update the held value first and reach onValueChange only when the text itself changed.
 * The decoration box clips the background to the shape, pads it, and layers the placeholder
 * beneath the editable text.
 */
package valritix.pikcha.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import valritix.pikcha.ui.theme.PikchaShapes
import valritix.pikcha.ui.theme.PikchaTheme

/**
 * A text field drawn as a pill (by default) on [surfaceContainerHigh],
 * holding the value in the primary color; small muted label above.
 * Hand-rolled over a [BasicTextField] so the pill has no border.
 */
@Composable
fun PillTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String = "",
    textStyle: TextStyle = PikchaTheme.type.body.copy(fontSize = 17.sp),
    shape: Shape = PikchaShapes.pill,
    contentPadding: PaddingValues = PaddingValues(horizontal = 22.dp, vertical = 15.dp),
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Sentences,
    onDone: (() -> Unit)? = null,
    selectAllOnStart: Boolean = false,
    readOnly: Boolean = false,
) {
    val colors = PikchaTheme.colors
    // With selectAllOnStart the whole text starts selected, so typing
    // replaces it; otherwise the caret starts at the end.
    val heldValue = remember {
        // remember has no keys, so this initial selection is computed only on first composition;
        // later changes to value are handled below, not here.
        mutableStateOf(
            TextFieldValue(
                text = value,
                selection = if (selectAllOnStart) TextRange(0, value.length)
                else TextRange(value.length)
            )
        )
    }
    // For example, if the held text is "abc" and the caller passes "ab", the field shows "ab" with
    // the caret at 2. The held state itself is left as is until the next edit.
    val field = if (heldValue.value.text != value)
        TextFieldValue(text = value, selection = TextRange(value.length, value.length))
    else
        heldValue.value

    Column(modifier = modifier) {
        // With a null label nothing is drawn, so no space is reserved above the pill.
        if (label != null) {
            Text(
                text = label,
                style = PikchaTheme.type.label,
                color = colors.onSurfaceMuted,
                modifier = Modifier.padding(start = 6.dp, end = 6.dp, bottom = 6.dp),
            )
        }
        // The callback stores every new value, so caret moves and selections stick. Only text
        // changes are forwarded, so moving the caret within "abc" never calls onValueChange.
        BasicTextField(
            value = field,
            onValueChange = {
                heldValue.value = it
                if (it.text != value) onValueChange(it.text)
            },
            singleLine = true,
            readOnly = readOnly,
            textStyle = textStyle.copy(color = colors.primary),
            cursorBrush = SolidColor(colors.primary),
            keyboardOptions = KeyboardOptions(
                capitalization = capitalization,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { inner ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(shape)
                        .background(colors.surfaceContainerHigh)
                        .padding(contentPadding),
                    contentAlignment = if (textStyle.textAlign ==
                        TextAlign.Center
                    ) Alignment.Center else Alignment.CenterStart,
                ) {
                    // The placeholder follows the caller's value rather than the held text. It
                    // shares the box's alignment, which is Center only when textStyle is centered
                    // and CenterStart otherwise.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            style = textStyle,
                            color = colors.onSurfaceMuted.copy(alpha = 0.7f),
                            maxLines = 1,
                        )
                    }
                    // BasicTextField requires its decorationBox to call the inner field exactly
                    // once; it is drawn after the placeholder, so it sits on top.
                    inner()
                }
            },
        )
    }
}
