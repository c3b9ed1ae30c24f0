package com.tellaro.buddhas.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pinyin that sorts the city list under its index letters. */
public class CharacterParserTest {
    private final CharacterParser parser = CharacterParser.getInstance();

    @Test
    public void citiesAreSpelledInPinyin() {
        assertEquals("beijing", parser.getSelling("北京"));
        assertEquals("guangzhou", parser.getSelling("广州"));
        // Less common characters count as well.
        assertEquals("bozhou", parser.getSelling("亳州"));
        assertEquals("quzhou", parser.getSelling("衢州"));
    }

    @Test
    public void otherCharactersStayAsTheyAre() {
        assertEquals("Acheng", parser.getSelling("A城"));
        assertEquals("1hao", parser.getSelling("1号"));
    }
}
