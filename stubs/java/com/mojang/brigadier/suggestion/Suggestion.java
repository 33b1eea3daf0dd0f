// Stand-in for Brigadier's Suggestion: a text that would replace a range of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange range, String text) {
}
