/*
 * Holds the Russian display strings of the settings screen as constants in a class that cannot be
 * instantiated.
 */
package ru.drateria.mymouse.ui;

public final class UiLabels {
    /**
     * Window title and the names of the seven tabs: main, single Latin letters, dictionary,
     * postpositions, prepositions, Unicode symbols and Latin replacement.
     */
    public static final String TITLE = "Настройка KingMouse";
    public static final String TAB_MAIN = "Основные";
    public static final String TAB_SINGLE_LATIN = "Одиночные латинские буквы";
    public static final String TAB_DICTIONARY = "Словарь";
    public static final String TAB_POSTPOSITIONS = "Послоги";
    public static final String TAB_PREPOSITIONS = "Предлоги";
    public static final String TAB_UNICODE = "Символы юникода";
    public static final String TAB_LATIN = "Замена латиницы";

    /**
     * Reading option labels: reading in words or singly, silence at the start and at the end of a
     * chunk in milliseconds, and the general pause between words. They also cover emoji and phone
     * number reading, the decimal point, pause lengths for sentence-end and small-pause marks,
     * which characters count as each, and how symbols in text are pronounced.
     */
    public static final String READING = "Чтение";
    public static final String IN_WORDS = "В словах";
    public static final String SINGLE = "Одиночно";
    public static final String CHUNK_BEFORE = "Тишина в начале, мс";
    public static final String PAUSE = "Общая пауза между словами";
    public static final String READ_EMOJIS = "Читать эмодзи";
    public static final String CHUNK_DELAY = "Тишина в конце порции, мс";
    public static final String READ_PHONE_NUMBERS = "Читать телефонные номера";
    public static final String POINT_DELAY = "Пауза для знаков конца предложения, мс";
    public static final String DECIMAL_POINT = "Чтение десятичной точки";
    public static final String COMMA_DELAY = "Пауза для знаков малой паузы, мс";
    public static final String POINT_SYMBOL = "Знаки конца предложения";
    public static final String COMMA_SYMBOL = "Знаки малой паузы";
    public static final String TEXT_SYMBOL_READING = "Произношение в тексте";
    public static final String READ_TEXT_SYMBOLS = "Произношение символов в тексте";

    /**
     * Option labels for phonetic reading of the letters Б, В, К and С, abbreviation reading, word
     * sound and use of the dictionary.
     */
    public static final String SINGLE_CYR = "Фонетическое озвучивание букв \"Б\", \"В\", \"К\" и \"С\"";
    public static final String ABBREVIATIONS = "Чтение аббревиатур";
    public static final String WORD_INTONATION = "Новое звучание слов на гласную";
    public static final String DICTIONARY = "Использовать словарь";

    /**
     * Labels for a dictionary entry (what to replace and what to replace it with) and for the list
     * of pronounced symbols.
     */
    public static final String DICT_REPLACEMENT = "На что заменить";
    public static final String DICT_SOURCE = "Что заменить";
    public static final String TEXT_SYMBOLS_LIST = "Список произносимых символов";
    public static final String TEXT_SYMBOL = "Символ";

    /**
     * Labels for the Latin-letter replacement tables: the Latin source, the letter and its
     * replacement.
     */
    public static final String SOURCE_LATIN = "Латиница";
    public static final String LETTER = "Буква";
    public static final String REPLACEMENT = "Замена";

    /**
     * Speed-change mode with its maximum and minimum speed.
     */
    public static final String CHANGE_SPEED_MODE = "Режим изменения скорости";
    public static final String MAX_SPEED = "Максимальная скорость";
    public static final String MIN_SPEED = "Минимальная скорость";

    /**
     * Action labels, including restore to factory defaults, apply, import and export.
     */
    public static final String ADD = "Добавить";
    public static final String CHANGE = "Изменить";
    public static final String DELETE = "Удалить";
    public static final String RESTORE = "Восстановить до завода";
    public static final String APPLY = "Применить";
    public static final String IMPORT = "Импорт";
    public static final String EXPORT = "Экспорт";

    public static final String CODE = "Код";
    public static final String WORD = "Слово";

    /**
     * Sample rate, and the option to apply the dictionary before abbreviations.
     */
    public static final String SAMPLE_RATE = "Частота дискретизации";
    public static final String FIRST_DICTIONARY = "Сначала словарь, затем аббревиатуры";

    /**
     * Private constructor: the class only carries constants.
     */
    private UiLabels() {
    }
}
