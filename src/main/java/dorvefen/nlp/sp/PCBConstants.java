package dorvefen.nlp.sp;

public interface PCBConstants {
    /**
     * The action codes are powers of two, so they can be combined in one int as bit flags.
     */
    int TRAIN_ACTION = 1;
    int TEST_ACTION = 2;
    int TEST_ACTION_WITH_CACHE = 4;

    /** save constituents after training */
    int TR_SAVE_CONSTITUENTS = 8;

    /** do not save constituents after training */
    int TR_SKIP_SAVE_CONSTITUENTS = 16;

    /** called from entry point for identify train args */
    int TR_FROM_IDENTIFY_TRAIN_ARGS = 32;

    /** training for argIdentifier role classifier */
    int TR_ARG_IDENT_TRAIN = 64;

    /** after ArgumentIdentifier training */
    int TR_AFTER_ARG_IDENT_TRAIN = 128;

    /** test for arg identifier */
    int TS_ARG_IDENT = 256;

    /** testing after argument identification training */
    int TS_AFTER_ARG_IDENT = 512;

    /** after argument identification test */
    int TR_AFTER_ARG_IDENT_TEST = 1024;

    /**
     * Option flags are distinct bits meant to be ORed together, e.g. 0x1 | 0x4 = 0x5 enables
     * probabilistic outputs and NE.
     */
    int OPTION_USE_PROBALISTIC_OUTPUTS = 0x1;
    int OPTION_USE_PRUNING = 0x2;
    int OPTION_USE_NE = 0x4;
    int OPTION_ARG_IDENT_USE_REGULAR_OUTPUTS = 0x8;
    int OPTION_ARG_IDENT_USE_COST_MODEL = 0x10;
    int OPTION_ARG_IDENT_USE_NE = 0x20;
    int OPTION_LABELS_PROVIDED = 0x40;
    int OPTION_USE_FRAME_CLASSIFIERS = 0x80;
    int OPTION_USE_FRAME_CLASSIFIERS_SRL = 0x100;
    int OPTION_USE_NE_SUBSET = 0x200;
    int OPTION_USE_SVMLIGHT = 0x400;
    int OPTION_USE_SMO = 0x800;
    int OPTION_USE_ACRONYM_EXPANSION = 0x1000;

    /** sigmoid test prep for argIdentTrain */
    int OPTION_ARG_IDENT_PREP_SGMA = 0x2000;

    /** use sigmoid parameters for finding labels in test */
    int OPTION_ARG_IDENT_USE_SGMA = 0x4000;
}
