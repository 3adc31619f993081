/*
 * Converts Japanese written in lower-case Latin romaji or in Cyrillic letters into hiragana, and
 * from there into katakana. A static initializer fills one shared table that maps each spelling to
 * its kana, including doubled-consonant spellings that produce a small っ. It then records every
 * prefix of every key in a second set. toHiragana reads the input once and extends a buffer for as
 * long as it is still a prefix of some key; when it cannot extend, it emits the longest match, and
 * text with no entry is copied unchanged. toKatakana calls toHiragana and shifts each hiragana
 * code point into the katakana block.
 */
package com.brivonor.jvocab.romaji;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds only static tables and static methods, so no instance is needed. Both tables are filled
 * once when the class is loaded and are only read after that.
 */
public class RomajiConverter {

   /**
    * Keys are case-sensitive, so an upper-case letter such as "K" finds no entry and is copied to
    * the output as is. Values are one or more hiragana characters; a small ゃ, ゅ or ょ, or a leading
    * っ, comes from the value itself.
    */
   private static final Map<String, String> romajiToKana;
   /**
    * Stores every prefix of every key in romajiToKana, from the empty string up to the whole key.
    * toHiragana checks a buffer against this set to decide whether reading more characters could
    * still reach a longer key.
    */
   private static final Set<String> prefixes;

   static {
      romajiToKana = new HashMap<String, String>();
      prefixes = new TreeSet<String>();

      // 00. Seionkana: basic kana.

      // 00.01. V, vowels
      romajiToKana.put("а", "あ");
      // Entries come in pairs or groups, one Cyrillic spelling and one Latin spelling, so both
      // scripts can be mixed freely in one input string.
      romajiToKana.put("a", "あ");

      romajiToKana.put("и", "い");
      romajiToKana.put("й", "い");
      romajiToKana.put("i", "い");

      romajiToKana.put("у", "う");
      romajiToKana.put("u", "う");

      romajiToKana.put("э", "え");
      romajiToKana.put("e", "え");

      romajiToKana.put("о", "お");
      romajiToKana.put("o", "お");

      // 00.03. Y
      romajiToKana.put("я", "や");
      romajiToKana.put("ya", "や");

      romajiToKana.put("ю", "ゆ");
      romajiToKana.put("yu", "ゆ");

      romajiToKana.put("ё", "よ");
      romajiToKana.put("yo", "よ");

      // 00.04. K, voiceless velar
      romajiToKana.put("ка", "か"); romajiToKana.put("ka", "か");
      // A doubled consonant is a key of its own whose value starts with the small っ, so "kka"
      // gives っか directly from the table. No separate code handles the sokuon.
      romajiToKana.put("кка", "っか"); romajiToKana.put("kka", "っか");
      romajiToKana.put("ки", "き"); romajiToKana.put("ki", "き");
      romajiToKana.put("кки", "っき"); romajiToKana.put("kki", "っき");
      romajiToKana.put("ку", "く"); romajiToKana.put("ku", "く");
      romajiToKana.put("кку", "っく"); romajiToKana.put("kku", "っく");
      romajiToKana.put("кэ", "け"); romajiToKana.put("ке", "け"); romajiToKana.put("ke", "け");
      romajiToKana.put("ккэ", "っけ"); romajiToKana.put("кке", "っけ"); romajiToKana.put("kke", "っけ");
      romajiToKana.put("ко", "こ"); romajiToKana.put("ko", "こ");
      romajiToKana.put("кко", "っこ"); romajiToKana.put("kko", "っこ");

      // 00.05. G, voiced velar
      romajiToKana.put("га", "が"); romajiToKana.put("ga", "が");
      romajiToKana.put("гга", "っが"); romajiToKana.put("gga", "っが");
      romajiToKana.put("ги", "ぎ"); romajiToKana.put("gi", "ぎ");
      romajiToKana.put("гги", "っぎ"); romajiToKana.put("ggi", "っぎ");
      romajiToKana.put("гу", "ぐ"); romajiToKana.put("gu", "ぐ");
      romajiToKana.put("ггу", "っぐ"); romajiToKana.put("ggu", "っぐ");
      romajiToKana.put("гэ", "げ"); romajiToKana.put("ге", "げ"); romajiToKana.put("ge", "げ");
      romajiToKana.put("ггэ", "っげ"); romajiToKana.put("гге", "っげ"); romajiToKana.put("gge", "っげ");
      romajiToKana.put("го", "ご"); romajiToKana.put("go", "ご");
      romajiToKana.put("гго", "っご"); romajiToKana.put("ggo", "っご");
      
      // 00.06. S, voiceless sibilant 
      romajiToKana.put("са", "さ"); romajiToKana.put("sa", "さ");
      romajiToKana.put("сса", "っさ"); romajiToKana.put("ssa", "っさ");
      // Several spellings share one kana here: "si" and "shi" both give し. Because "sh" is a
      // prefix of "shi", the converter keeps buffering after "sh" rather than emitting it.
      romajiToKana.put("си", "し"); romajiToKana.put("щи", "し"); romajiToKana.put("si", "し"); romajiToKana.put("shi", "し");
      romajiToKana.put("сси", "っし"); romajiToKana.put("щщи", "っし"); romajiToKana.put("ssi", "っし"); romajiToKana.put("sshi", "っし");
      romajiToKana.put("су", "す"); romajiToKana.put("su", "す");
      romajiToKana.put("ссу", "っす"); romajiToKana.put("ssu", "っす");
      romajiToKana.put("сэ", "せ"); romajiToKana.put("се", "せ"); romajiToKana.put("se", "せ");
      romajiToKana.put("ссэ", "っせ"); romajiToKana.put("ссе", "っせ"); romajiToKana.put("sse", "っせ");
      romajiToKana.put("со", "そ"); romajiToKana.put("so", "そ");
      romajiToKana.put("ссо", "っそ"); romajiToKana.put("sso", "っそ");

      // 00.07. Z, voiced sibilant
      romajiToKana.put("за", "ざ"); romajiToKana.put("дза", "ざ"); romajiToKana.put("za", "ざ");
      romajiToKana.put("зза", "っざ"); romajiToKana.put("zza", "っざ");
      // "ji" and "zi" are both entries for じ, and "jji" gives っじ. A plain "ja" or "ju" has no
      // entry, so such input splits into a raw "j" followed by あ or う.
      romajiToKana.put("зи", "じ"); romajiToKana.put("дзи", "じ"); romajiToKana.put("ji", "じ"); romajiToKana.put("zi", "じ");
      romajiToKana.put("ззи", "っじ"); romajiToKana.put("jji", "っじ"); romajiToKana.put("zzi", "っじ");
      romajiToKana.put("зу", "ず"); romajiToKana.put("дзу", "ず"); romajiToKana.put("zu", "ず");
      romajiToKana.put("ззу", "っず"); romajiToKana.put("zzu", "っず");
      romajiToKana.put("зэ", "ぜ"); romajiToKana.put("зе", "ぜ"); romajiToKana.put("дзэ", "ぜ"); romajiToKana.put("дзе", "ぜ"); romajiToKana.put("ze", "ぜ");
      romajiToKana.put("ззэ", "っぜ"); romajiToKana.put("ззе", "っぜ"); romajiToKana.put("zze", "っぜ");
      romajiToKana.put("зо", "ぞ"); romajiToKana.put("дзо", "ぞ"); romajiToKana.put("zo", "ぞ");
      romajiToKana.put("ззо", "っぞ"); romajiToKana.put("zzo", "っぞ");

      // 00.08. T, voiceless dental
      romajiToKana.put("та", "た"); romajiToKana.put("ta", "た");
      romajiToKana.put("тта", "った"); romajiToKana.put("tta", "った");
      romajiToKana.put("чи", "ち"); romajiToKana.put("ti", "ち"); romajiToKana.put("chi", "ち");
      romajiToKana.put("ччи", "っち"); romajiToKana.put("tti", "っち");
      romajiToKana.put("цу", "つ"); romajiToKana.put("tu", "つ"); romajiToKana.put("tsu", "つ");
      romajiToKana.put("ццу", "っつ"); romajiToKana.put("ttu", "っつ");
      romajiToKana.put("тэ", "て"); romajiToKana.put("те", "て"); romajiToKana.put("te", "て");
      romajiToKana.put("ттэ", "って"); romajiToKana.put("тте", "って"); romajiToKana.put("tte", "って");
      romajiToKana.put("то", "と"); romajiToKana.put("to", "と");
      romajiToKana.put("тто", "っと"); romajiToKana.put("tto", "っと");

      // 00.09. D, voiced dental
      romajiToKana.put("да", "だ"); romajiToKana.put("da", "だ");
      romajiToKana.put("дда", "っだ"); romajiToKana.put("dda", "っだ");
      romajiToKana.put("ди", "ぢ"); romajiToKana.put("di", "ぢ");
      romajiToKana.put("дди", "っぢ"); romajiToKana.put("ddi", "っぢ");
      romajiToKana.put("ду", "づ"); romajiToKana.put("du", "づ");
      romajiToKana.put("дду", "っづ"); romajiToKana.put("ddu", "っづ");
      romajiToKana.put("дэ", "で"); romajiToKana.put("де", "で"); romajiToKana.put("de", "で");
      romajiToKana.put("ддэ", "っで"); romajiToKana.put("дде", "っで"); romajiToKana.put("dde", "っで");
      romajiToKana.put("до", "ど"); romajiToKana.put("do", "ど");
      romajiToKana.put("ддо", "っど"); romajiToKana.put("ddo", "っど");

      // 00.10. N, dental nasal
      romajiToKana.put("на", "な"); romajiToKana.put("na", "な");
      romajiToKana.put("ни", "に"); romajiToKana.put("ni", "に");
      romajiToKana.put("ну", "ぬ"); romajiToKana.put("nu", "ぬ");
      romajiToKana.put("нэ", "ね"); romajiToKana.put("не", "ね"); romajiToKana.put("ne", "ね");
      romajiToKana.put("но", "の"); romajiToKana.put("no", "の");

      // 00.11. H, voiceless laryngeal
      romajiToKana.put("ха", "は"); romajiToKana.put("ha", "は");
      romajiToKana.put("хха", "っは"); romajiToKana.put("hha", "っは");
      romajiToKana.put("хи", "ひ"); romajiToKana.put("hi", "ひ");
      romajiToKana.put("ххи", "っひ"); romajiToKana.put("hhi", "っひ");
      romajiToKana.put("фу", "ふ"); romajiToKana.put("fu", "ふ");
      romajiToKana.put("ффу", "っふ"); romajiToKana.put("ffu", "っふ");
      romajiToKana.put("хэ", "へ"); romajiToKana.put("хе", "へ"); romajiToKana.put("he", "へ");
      romajiToKana.put("ххэ", "っへ"); romajiToKana.put("ххе", "っへ"); romajiToKana.put("hhe", "っへ");
      romajiToKana.put("хо", "ほ"); romajiToKana.put("ho", "ほ");
      romajiToKana.put("ххо", "っほ"); romajiToKana.put("hho", "っほ");

      // 00.12. P, voiceless labial
      romajiToKana.put("па", "ぱ"); romajiToKana.put("pa", "ぱ");
      romajiToKana.put("ппа", "っぱ"); romajiToKana.put("ppa", "っぱ");
      romajiToKana.put("пи", "ぴ"); romajiToKana.put("pi", "ぴ");
      romajiToKana.put("ппи", "っぴ"); romajiToKana.put("ppi", "っぴ");
      romajiToKana.put("пу", "ぷ"); romajiToKana.put("pu", "ぷ");
      romajiToKana.put("ппу", "っぷ"); romajiToKana.put("ppu", "っぷ");
      romajiToKana.put("пэ", "ぺ"); romajiToKana.put("пе", "ぺ"); romajiToKana.put("pe", "ぺ");
      romajiToKana.put("ппэ", "っぺ"); romajiToKana.put("ппе", "っぺ"); romajiToKana.put("ppe", "っぺ");
      romajiToKana.put("по", "ぽ"); romajiToKana.put("po", "ぽ");
      romajiToKana.put("ппо", "っぽ"); romajiToKana.put("ppo", "っぽ");

      // 00.13. B, voiced labial
      romajiToKana.put("ба", "ば"); romajiToKana.put("ba", "ば");
      romajiToKana.put("бба", "っば"); romajiToKana.put("bba", "っば");
      romajiToKana.put("би", "び"); romajiToKana.put("bi", "び");
      romajiToKana.put("бби", "っび"); romajiToKana.put("bbi", "っび");
      romajiToKana.put("бу", "ぶ"); romajiToKana.put("bu", "ぶ");
      romajiToKana.put("ббу", "っぶ"); romajiToKana.put("bbu", "っぶ");
      romajiToKana.put("бэ", "べ"); romajiToKana.put("бе", "べ"); romajiToKana.put("be", "べ");
      romajiToKana.put("ббэ", "っべ"); romajiToKana.put("ббе", "っべ"); romajiToKana.put("bbe", "っべ");
      romajiToKana.put("бо", "ぼ"); romajiToKana.put("bo", "ぼ");
      romajiToKana.put("ббо", "っぼ"); romajiToKana.put("bbo", "っぼ");

      // 00.14. M, labial nasal
      romajiToKana.put("ма", "ま"); romajiToKana.put("ma", "ま");
      romajiToKana.put("мма", "っま"); romajiToKana.put("mma", "っま");
      romajiToKana.put("ми", "み"); romajiToKana.put("mi", "み");
      romajiToKana.put("мми", "っみ"); romajiToKana.put("mmi", "っみ");
      romajiToKana.put("му", "む"); romajiToKana.put("mu", "む");
      romajiToKana.put("мму", "っむ"); romajiToKana.put("mmu", "っむ");
      romajiToKana.put("мэ", "め"); romajiToKana.put("ме", "め"); romajiToKana.put("me", "め");
      romajiToKana.put("ммэ", "っめ"); romajiToKana.put("мме", "っめ"); romajiToKana.put("mme", "っめ");
      romajiToKana.put("мо", "も"); romajiToKana.put("mo", "も");
      romajiToKana.put("ммо", "っも"); romajiToKana.put("mmo", "っも");
      
      // 00.16. R, liquid
      romajiToKana.put("ра", "ら"); romajiToKana.put("ra", "ら");
      romajiToKana.put("рра", "っら"); romajiToKana.put("rra", "っら");
      romajiToKana.put("ри", "り"); romajiToKana.put("ri", "り");
      romajiToKana.put("рри", "っり"); romajiToKana.put("rri", "っり");
      romajiToKana.put("ру", "る"); romajiToKana.put("ru", "る");
      romajiToKana.put("рру", "っる"); romajiToKana.put("rru", "っる");
      romajiToKana.put("рэ", "れ"); romajiToKana.put("ре", "れ"); romajiToKana.put("re", "れ");
      romajiToKana.put("ррэ", "っれ"); romajiToKana.put("рре", "っれ"); romajiToKana.put("rre", "っれ");
      romajiToKana.put("ро", "ろ"); romajiToKana.put("ro", "ろ");
      romajiToKana.put("рро", "っろ"); romajiToKana.put("rro", "っろ");

      // 00.17. W
      romajiToKana.put("ва", "わ"); romajiToKana.put("wa", "わ");
      romajiToKana.put("вва", "っわ"); romajiToKana.put("wwa", "っわ");

      // 00.18. N, velar/alveolar nasal
      romajiToKana.put("н", "ん"); romajiToKana.put("нъ", "ん"); romajiToKana.put("нь", "ん"); romajiToKana.put("n", "ん"); romajiToKana.put("n'", "ん");

      // 01. Youon: palatalized sounds.
      romajiToKana.put("кя", "きゃ"); romajiToKana.put("kya", "きゃ");
      romajiToKana.put("ккя", "っきゃ"); romajiToKana.put("kkya", "っきゃ");
      romajiToKana.put("кю", "きゅ"); romajiToKana.put("kyu", "きゅ");
      romajiToKana.put("ккю", "っきゅ"); romajiToKana.put("kkyu", "っきゅ");
      romajiToKana.put("кё", "きょ"); romajiToKana.put("kyo", "きょ");
      romajiToKana.put("ккё", "っきょ"); romajiToKana.put("kkyo", "っきょ");
      romajiToKana.put("гя", "ぎゃ"); romajiToKana.put("gya", "ぎゃ");
      romajiToKana.put("ггя", "っぎゃ"); romajiToKana.put("ggya", "っぎゃ");
      romajiToKana.put("гю", "ぎゅ"); romajiToKana.put("gyu", "ぎゅ");
      romajiToKana.put("ггю", "っぎゅ"); romajiToKana.put("ggyu", "っぎゅ");
      romajiToKana.put("гё", "ぎょ"); romajiToKana.put("gyo", "ぎょ");
      romajiToKana.put("ггё", "っぎょ"); romajiToKana.put("ggyo", "っぎょ");
      romajiToKana.put("ся", "しゃ"); romajiToKana.put("щя", "しゃ"); romajiToKana.put("sya", "しゃ"); romajiToKana.put("sha", "しゃ");
      romajiToKana.put("сся", "っしゃ"); romajiToKana.put("щщя", "っしゃ"); romajiToKana.put("ssya", "っしゃ"); romajiToKana.put("ssha", "っしゃ");
      romajiToKana.put("сю", "しゅ"); romajiToKana.put("щю", "しゅ"); romajiToKana.put("syu", "しゅ"); romajiToKana.put("shu", "しゅ");
      romajiToKana.put("ссю", "っしゅ"); romajiToKana.put("щщю", "っしゅ"); romajiToKana.put("ssyu", "っしゅ"); romajiToKana.put("sshu", "っしゅ");
      romajiToKana.put("сё", "しょ"); romajiToKana.put("щё", "しょ"); romajiToKana.put("syo", "しょ"); romajiToKana.put("sho", "しょ");
      romajiToKana.put("ссё", "っしょ"); romajiToKana.put("щщё", "っしょ"); romajiToKana.put("ssyo", "っしょ"); romajiToKana.put("ssho", "っしょ");
      romajiToKana.put("зя", "じゃ"); romajiToKana.put("дзя", "じゃ"); romajiToKana.put("zya", "じゃ");
      romajiToKana.put("ззя", "っじゃ"); romajiToKana.put("zzya", "っじゃ");
      romajiToKana.put("зю", "じゅ"); romajiToKana.put("дзю", "じゅ"); romajiToKana.put("zyu", "じゅ");
      romajiToKana.put("ззю", "っじゅ"); romajiToKana.put("zzyu", "っじゅ");
      romajiToKana.put("зё", "じょ"); romajiToKana.put("дзё", "じょ"); romajiToKana.put("zyo", "じょ");
      romajiToKana.put("ззё", "っじょ"); romajiToKana.put("zzyo", "っじょ");
      // Both "tya" and "cha" give ちゃ, and "ccha" is the doubled form. "ch" alone is only a prefix,
      // so a "ch" at the end of the input is copied raw.
      romajiToKana.put("чя", "ちゃ"); romajiToKana.put("tya", "ちゃ"); romajiToKana.put("cha", "ちゃ");
      romajiToKana.put("ччя", "っちゃ"); romajiToKana.put("ttya", "っちゃ"); romajiToKana.put("ccha", "っちゃ");
      romajiToKana.put("чю", "ちゅ"); romajiToKana.put("tyu", "ちゅ"); romajiToKana.put("chu", "ちゅ");
      romajiToKana.put("ччю", "っちゅ"); romajiToKana.put("ttyu", "っちゅ"); romajiToKana.put("cchu", "っちゅ");
      romajiToKana.put("чё", "ちょ"); romajiToKana.put("tyo", "ちょ"); romajiToKana.put("cho", "ちょ");
      romajiToKana.put("ччё", "っちょ"); romajiToKana.put("ttyo", "っちょ"); romajiToKana.put("ccho", "っちょ");
      romajiToKana.put("хя", "ひゃ"); romajiToKana.put("hya", "ひゃ");
      romajiToKana.put("ххя", "っひゃ"); romajiToKana.put("hhya", "っひゃ");
      romajiToKana.put("хю", "ひゅ"); romajiToKana.put("hyu", "ひゅ");
      romajiToKana.put("ххю", "っひゅ"); romajiToKana.put("hhyu", "っひゅ");
      romajiToKana.put("хё", "ひょ"); romajiToKana.put("hyo", "ひょ");
      romajiToKana.put("ххё", "っひょ"); romajiToKana.put("hhyo", "っひょ");
      romajiToKana.put("пя", "ぴゃ"); romajiToKana.put("pya", "ぴゃ");
      romajiToKana.put("ппя", "っぴゃ"); romajiToKana.put("ppya", "っぴゃ");
      romajiToKana.put("пю", "ぴゅ"); romajiToKana.put("pyu", "ぴゅ");
      romajiToKana.put("ппю", "っぴゅ"); romajiToKana.put("ppyu", "っぴゅ");
      romajiToKana.put("пё", "ぴょ"); romajiToKana.put("pyo", "ぴょ");
      romajiToKana.put("ппё", "っぴょ"); romajiToKana.put("ppyo", "っぴょ");
      romajiToKana.put("бя", "びゃ"); romajiToKana.put("bya", "びゃ");
      romajiToKana.put("ббя", "っびゃ"); romajiToKana.put("bbya", "っびゃ");
      romajiToKana.put("бю", "びゅ"); romajiToKana.put("byu", "びゅ");
      romajiToKana.put("ббю", "っびゅ"); romajiToKana.put("bbyu", "っびゅ");
      romajiToKana.put("бё", "びょ"); romajiToKana.put("byo", "びょ");
      romajiToKana.put("ббё", "っびょ"); romajiToKana.put("bbyo", "っびょ");
      romajiToKana.put("ня", "にゃ"); romajiToKana.put("nya", "にゃ");
      romajiToKana.put("ню", "にゅ"); romajiToKana.put("nyu", "にゅ");
      romajiToKana.put("нё", "にょ"); romajiToKana.put("nyo", "にょ");
      romajiToKana.put("мя", "みゃ"); romajiToKana.put("mya", "みゃ");
      romajiToKana.put("ммя", "っみゃ"); romajiToKana.put("mmya", "っみゃ");
      romajiToKana.put("мю", "みゅ"); romajiToKana.put("myu", "みゅ");
      romajiToKana.put("ммю", "っみゅ"); romajiToKana.put("mmyu", "っみゅ");
      romajiToKana.put("мё", "みょ"); romajiToKana.put("myo", "みょ");
      romajiToKana.put("ммё", "っみょ"); romajiToKana.put("mmyo", "っみょ");
      romajiToKana.put("ря", "りゃ"); romajiToKana.put("rya", "りゃ");
      romajiToKana.put("рря", "っりゃ"); romajiToKana.put("rrya", "っりゃ");
      romajiToKana.put("рю", "りゅ"); romajiToKana.put("ryu", "りゅ");
      romajiToKana.put("ррю", "っりゅ"); romajiToKana.put("rryu", "っりゅ");
      romajiToKana.put("рё", "りょ"); romajiToKana.put("ryo", "りょ");
      romajiToKana.put("ррё", "っりょ"); romajiToKana.put("rryo", "っりょ");

      // 02.00. Special symbols
      romajiToKana.put("-", "ー");	// Chooon sign, the long vowel mark.

      // Collect every prefix of every key, so the converter can tell
      // whether a longer match is still possible.
      Iterator<String> keyIterator = romajiToKana.keySet().iterator();
      // Runs after all put calls, so any entry added to romajiToKana must come before this loop,
      // or its prefixes will be missing.
      while (keyIterator.hasNext()) {
	 String key = keyIterator.next();
	 int keyLength = key.length();
	 // The bound i <= keyLength also stores the full key. Without it, "ka" (which begins no longer
	 // key) would fail the prefix test, and "k" would be emitted raw. i = 0 adds the empty string.
	 for (int i = 0; i <= keyLength; i++) {
	    String prefix = key.substring(0, i);
	    if (!prefixes.contains(prefix)) {
	       prefixes.add(prefix);
	    }
	 }
      }
   }

   /**
    * Returns null for null and for empty input. Otherwise it builds the result by longest-match
    * scanning. Example "kana": "k" and "ka" are prefixes, "kan" is not, so か is emitted and the
    * buffer restarts as "n"; "na" is then a prefix, and the flush after the loop emits な, giving
    * かな.
    */
   public static String toHiragana(String translit) {

      if (translit == null) {
         return null;
      }

      int length = translit.length();

      if (length < 1) {
         return null;
      }

      // The capacity is only a starting size. The output can be longer than the input (for example
      // "a" becomes あ, while "kya" becomes きゃ), and the builder grows as needed.
      StringBuilder outbuf = new StringBuilder(length);
      StringBuilder transbuf = new StringBuilder();

      for (int i = 0; i < length; i++) {
	 char ch = translit.charAt(i);
	 // After this append, the buffer holds at least ch, so the deleteCharAt below always has a
	 // character to remove.
	 transbuf.append(ch);
	 // The buffer extended by ch is no longer a prefix, so the buffer without ch is the longest
	 // candidate and must be emitted now. Otherwise, keep reading.
	 if (!prefixes.contains(transbuf.toString())) {
	    transbuf.deleteCharAt(transbuf.length() - 1);
	    // it's advanced conversion, not a char2char
	    String key = transbuf.toString();
	    // The key need not be a full entry. It can be a bare prefix such as "ky" followed by "x",
	    // or the empty string when the first character begins no key. In both cases the map
	    // returns null and the raw text is copied, which for the empty string adds nothing.
	    String value = romajiToKana.get(key);
	    if (value != null) {
	       outbuf.append(value);
	    }
	    else {
	       outbuf.append(key);
	    }
	    // The new buffer starts with ch, which may itself begin no key. Unknown characters such as
	    // digits pass through one at a time: each is emitted raw on the next step, or by the final
	    // flush.
	    transbuf.setLength(0);
	    transbuf.append(ch);
	 }
      }

      // Flushes what is left after the loop. Without this, the final syllable, or the trailing
      // unmatched text, would be dropped, as in the "kana" example.
      String finalkey = transbuf.toString();
      String finalvalue = romajiToKana.get(finalkey);
      if (finalvalue != null) {
         outbuf.append(finalvalue);
      } 
      else {
         outbuf.append(finalkey);
      }
      
      return outbuf.toString();
   } 

   /**
    * Returns null when toHiragana does, that is, for null or empty input. Otherwise the length is
    * unchanged, because each char maps to exactly one char.
    */
   public static String toKatakana(String translit) {

      String hiragana = toHiragana(translit);

      if (hiragana == null) {
         return null;
      }

      int length = hiragana.length();

      // This returns null only for an empty hiragana string. For non-empty input, toHiragana
      // always returns at least one character, because each input character is either converted or
      // copied.
      if (length < 1) {
         return null;
      }

      StringBuilder outbuf = new StringBuilder(length);


      for (int i = 0; i < length; i++) {
	 int hr = hiragana.charAt(i);
	 // The range runs from U+3041 (ぁ) to U+309E (ゞ). Anything outside it, such as Latin or
	 // Cyrillic left over from unmatched input, or ー, is copied unchanged.
	 if (hr < 0x3041 || hr > 0x309E) {
	    outbuf.append((char) hr);
	 }
	 else {
	    // shift hiragana to the matching katakana code point
	    int kt = hr + 0x60;
	    // The katakana block sits 0x60 above hiragana: か is U+304B, and adding 0x60 gives U+30AB,
	    // which is カ. A small っ at U+3063 becomes ッ at U+30C3.
	    outbuf.append((char) kt);
	 }
      }

      return outbuf.toString();
   } 
}
