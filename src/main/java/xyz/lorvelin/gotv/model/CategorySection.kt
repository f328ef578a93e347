package xyz.lorvelin.gotv.model

import unnamed.AnimeCard
import unnamed.Genre

/** One row of a categories list: a header, a genre or a title card. */
class CategorySection private constructor(
    val isHeader: Boolean,
    val title: String,
    val genre: Genre?,
    val card: AnimeCard?
) {
    constructor(isHeader: Boolean, title: String) : this(isHeader, title, null, null)
    constructor(card: AnimeCard) : this(false, card.title, null, card)
    constructor(genre: Genre) : this(false, genre.name, genre, null)
}
