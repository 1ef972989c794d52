package com.galravex.deal;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int xqhy_loading = 2130772046;

        private anim() {
        }
    }

    public static final class color {
        public static int colorPrimaryDark = 2131099709;
        public static int color_00B56628 = 2131099711;
        public static int color_222122 = 2131099713;
        public static int color_891D17 = 2131099732;
        public static int color_A63726 = 2131099735;
        public static int color_B56628 = 2131099736;
        public static int color_CBA874 = 2131099737;
        public static int color_F8E9AB = 2131099751;
        public static int color_FFE9A7 = 2131099757;
        public static int half_transparent = 2131099835;
        public static int white = 2131100168;

        private color() {
        }
    }

    public static final class dimen {
        public static int dp_0 = 2131165330;
        public static int dp_0_3 = 2131165331;
        public static int dp_2_5 = 2131165425;
        public static int dp_05 = 2131165333;
        public static int dp_0_6 = 2131165332;
        public static int dp_08 = 2131165334;
        public static int dp_1 = 2131165335;
        public static int dp_10 = 2131165336;
        public static int dp_100 = 2131165337;
        public static int dp_101 = 2131165338;
        public static int dp_102 = 2131165339;
        public static int dp_103 = 2131165340;
        public static int dp_104 = 2131165341;
        public static int dp_105 = 2131165342;
        public static int dp_106 = 2131165343;
        public static int dp_107 = 2131165344;
        public static int dp_108 = 2131165345;
        public static int dp_109 = 2131165346;
        public static int dp_11 = 2131165347;
        public static int dp_110 = 2131165348;
        public static int dp_112 = 2131165349;
        public static int dp_113 = 2131165350;
        public static int dp_114 = 2131165351;
        public static int dp_115 = 2131165352;
        public static int dp_116 = 2131165353;
        public static int dp_117 = 2131165354;
        public static int dp_118 = 2131165355;
        public static int dp_119 = 2131165356;
        public static int dp_12 = 2131165357;
        public static int dp_120 = 2131165358;
        public static int dp_122 = 2131165359;
        public static int dp_124 = 2131165360;
        public static int dp_126 = 2131165361;
        public static int dp_127 = 2131165362;
        public static int dp_128 = 2131165363;
        public static int dp_129 = 2131165364;
        public static int dp_13 = 2131165365;
        public static int dp_130 = 2131165366;
        public static int dp_132 = 2131165367;
        public static int dp_133 = 2131165368;
        public static int dp_134 = 2131165369;
        public static int dp_135 = 2131165370;
        public static int dp_136 = 2131165371;
        public static int dp_138 = 2131165372;
        public static int dp_14 = 2131165373;
        public static int dp_140 = 2131165374;
        public static int dp_142 = 2131165375;
        public static int dp_143 = 2131165376;
        public static int dp_144 = 2131165377;
        public static int dp_145 = 2131165378;
        public static int dp_146 = 2131165379;
        public static int dp_147 = 2131165380;
        public static int dp_148 = 2131165381;
        public static int dp_149 = 2131165382;
        public static int dp_15 = 2131165383;
        public static int dp_150 = 2131165384;
        public static int dp_152 = 2131165385;
        public static int dp_153 = 2131165386;
        public static int dp_154 = 2131165387;
        public static int dp_156 = 2131165388;
        public static int dp_157 = 2131165389;
        public static int dp_158 = 2131165390;
        public static int dp_159 = 2131165391;
        public static int dp_16 = 2131165392;
        public static int dp_160 = 2131165393;
        public static int dp_161 = 2131165394;
        public static int dp_163 = 2131165395;
        public static int dp_164 = 2131165396;
        public static int dp_165 = 2131165397;
        public static int dp_166 = 2131165398;
        public static int dp_168 = 2131165399;
        public static int dp_169 = 2131165400;
        public static int dp_17 = 2131165401;
        public static int dp_170 = 2131165402;
        public static int dp_171 = 2131165403;
        public static int dp_172 = 2131165404;
        public static int dp_173 = 2131165405;
        public static int dp_176 = 2131165406;
        public static int dp_177 = 2131165407;
        public static int dp_179 = 2131165408;
        public static int dp_18 = 2131165409;
        public static int dp_180 = 2131165410;
        public static int dp_181 = 2131165411;
        public static int dp_182 = 2131165412;
        public static int dp_185 = 2131165413;
        public static int dp_188 = 2131165414;
        public static int dp_189 = 2131165415;
        public static int dp_19 = 2131165416;
        public static int dp_191 = 2131165417;
        public static int dp_192 = 2131165418;
        public static int dp_194 = 2131165419;
        public static int dp_197 = 2131165420;
        public static int dp_199 = 2131165422;
        public static int dp_1_5 = 2131165423;
        public static int dp_2 = 2131165424;
        public static int dp_20 = 2131165426;
        public static int dp_200 = 2131165427;
        public static int dp_201 = 2131165428;
        public static int dp_202 = 2131165429;
        public static int dp_206 = 2131165430;
        public static int dp_207 = 2131165431;
        public static int dp_208 = 2131165432;
        public static int dp_209 = 2131165433;
        public static int dp_21 = 2131165434;
        public static int dp_210 = 2131165435;
        public static int dp_211 = 2131165436;
        public static int dp_212 = 2131165437;
        public static int dp_213 = 2131165438;
        public static int dp_216 = 2131165439;
        public static int dp_22 = 2131165440;
        public static int dp_220 = 2131165441;
        public static int dp_223 = 2131165443;
        public static int dp_226 = 2131165444;
        public static int dp_228 = 2131165445;
        public static int dp_229 = 2131165446;
        public static int dp_23 = 2131165447;
        public static int dp_230 = 2131165448;
        public static int dp_233 = 2131165449;
        public static int dp_234 = 2131165450;
        public static int dp_236 = 2131165451;
        public static int dp_237 = 2131165452;
        public static int dp_238 = 2131165453;
        public static int dp_24 = 2131165454;
        public static int dp_240 = 2131165455;
        public static int dp_242 = 2131165456;
        public static int dp_245 = 2131165457;
        public static int dp_246 = 2131165458;
        public static int dp_247 = 2131165459;
        public static int dp_248 = 2131165460;
        public static int dp_24_5 = 2131165461;
        public static int dp_25 = 2131165462;
        public static int dp_251 = 2131165463;
        public static int dp_254 = 2131165464;
        public static int dp_256 = 2131165465;
        public static int dp_257 = 2131165466;
        public static int dp_26 = 2131165468;
        public static int dp_260 = 2131165469;
        public static int dp_261 = 2131165470;
        public static int dp_269 = 2131165471;
        public static int dp_27 = 2131165472;
        public static int dp_275 = 2131165473;
        public static int dp_278 = 2131165474;
        public static int dp_28 = 2131165475;
        public static int dp_280 = 2131165476;
        public static int dp_281 = 2131165477;
        public static int dp_285 = 2131165478;
        public static int dp_29 = 2131165479;
        public static int dp_290 = 2131165480;
        public static int dp_292 = 2131165481;
        public static int dp_295 = 2131165482;
        public static int dp_299 = 2131165483;
        public static int dp_3 = 2131165484;
        public static int dp_30 = 2131165485;
        public static int dp_300 = 2131165486;
        public static int dp_301 = 2131165487;
        public static int dp_302 = 2131165488;
        public static int dp_307 = 2131165489;
        public static int dp_308 = 2131165490;
        public static int dp_31 = 2131165491;
        public static int dp_311 = 2131165493;
        public static int dp_317 = 2131165494;
        public static int dp_318 = 2131165495;
        public static int dp_319 = 2131165496;
        public static int dp_32 = 2131165497;
        public static int dp_320 = 2131165498;
        public static int dp_322 = 2131165499;
        public static int dp_323 = 2131165500;
        public static int dp_326 = 2131165502;
        public static int dp_327 = 2131165503;
        public static int dp_329 = 2131165504;
        public static int dp_33 = 2131165505;
        public static int dp_331 = 2131165506;
        public static int dp_34 = 2131165507;
        public static int dp_342 = 2131165508;
        public static int dp_348 = 2131165509;
        public static int dp_35 = 2131165510;
        public static int dp_350 = 2131165511;
        public static int dp_356 = 2131165512;
        public static int dp_36 = 2131165513;
        public static int dp_363 = 2131165514;
        public static int dp_364 = 2131165515;
        public static int dp_37 = 2131165516;
        public static int dp_375 = 2131165517;
        public static int dp_38 = 2131165518;
        public static int dp_38_5 = 2131165520;
        public static int dp_389 = 2131165519;
        public static int dp_39 = 2131165521;
        public static int dp_393 = 2131165522;
        public static int dp_396 = 2131165523;
        public static int dp_4 = 2131165524;
        public static int dp_40 = 2131165526;
        public static int dp_400 = 2131165527;
        public static int dp_408 = 2131165528;
        public static int dp_4_5 = 2131165525;
        public static int dp_41 = 2131165529;
        public static int dp_415 = 2131165530;
        public static int dp_42 = 2131165531;
        public static int dp_420 = 2131165532;
        public static int dp_424 = 2131165533;
        public static int dp_43 = 2131165534;
        public static int dp_430 = 2131165535;
        public static int dp_434 = 2131165536;
        public static int dp_44 = 2131165537;
        public static int dp_444 = 2131165538;
        public static int dp_45 = 2131165539;
        public static int dp_46 = 2131165540;
        public static int dp_464 = 2131165541;
        public static int dp_468 = 2131165542;
        public static int dp_47 = 2131165543;
        public static int dp_470 = 2131165544;
        public static int dp_476 = 2131165545;
        public static int dp_478 = 2131165546;
        public static int dp_48 = 2131165547;
        public static int dp_49 = 2131165548;
        public static int dp_493 = 2131165549;
        public static int dp_5 = 2131165550;
        public static int dp_50 = 2131165551;
        public static int dp_501 = 2131165552;
        public static int dp_507 = 2131165553;
        public static int dp_51 = 2131165554;
        public static int dp_512 = 2131165555;
        public static int dp_52 = 2131165556;
        public static int dp_53 = 2131165557;
        public static int dp_535 = 2131165558;
        public static int dp_54 = 2131165559;
        public static int dp_55 = 2131165560;
        public static int dp_56 = 2131165561;
        public static int dp_57 = 2131165562;
        public static int dp_58 = 2131165563;
        public static int dp_59 = 2131165564;
        public static int dp_6 = 2131165565;
        public static int dp_60 = 2131165566;
        public static int dp_600 = 2131165567;
        public static int dp_61 = 2131165568;
        public static int dp_62 = 2131165569;
        public static int dp_6_5 = 2131165578;
        public static int dp_62_5 = 2131165570;
        public static int dp_63 = 2131165571;
        public static int dp_64 = 2131165572;
        public static int dp_65 = 2131165573;
        public static int dp_66 = 2131165574;
        public static int dp_67 = 2131165575;
        public static int dp_68 = 2131165576;
        public static int dp_69 = 2131165577;
        public static int dp_7 = 2131165579;
        public static int dp_70 = 2131165580;
        public static int dp_71 = 2131165581;
        public static int dp_72 = 2131165582;
        public static int dp_73 = 2131165583;
        public static int dp_74 = 2131165584;
        public static int dp_75 = 2131165585;
        public static int dp_76 = 2131165586;
        public static int dp_77 = 2131165587;
        public static int dp_78 = 2131165588;
        public static int dp_7_5 = 2131165589;
        public static int dp_8 = 2131165590;
        public static int dp_80 = 2131165592;
        public static int dp_81 = 2131165593;
        public static int dp_82 = 2131165594;
        public static int dp_83 = 2131165595;
        public static int dp_84 = 2131165596;
        public static int dp_85 = 2131165597;
        public static int dp_86 = 2131165598;
        public static int dp_87 = 2131165599;
        public static int dp_88 = 2131165600;
        public static int dp_89 = 2131165601;
        public static int dp_8_5 = 2131165591;
        public static int dp_9 = 2131165602;
        public static int dp_90 = 2131165604;
        public static int dp_91 = 2131165605;
        public static int dp_92 = 2131165606;
        public static int dp_93 = 2131165607;
        public static int dp_94 = 2131165608;
        public static int dp_95 = 2131165609;
        public static int dp_96 = 2131165610;
        public static int dp_97 = 2131165611;
        public static int dp_98 = 2131165612;
        public static int dp_99 = 2131165613;
        public static int dp_9_5 = 2131165603;
        public static int dp_n_1 = 2131165614;
        public static int dp_n_10 = 2131165615;
        public static int dp_n_15 = 2131165616;
        public static int dp_n_2 = 2131165617;
        public static int dp_n_25 = 2131165618;
        public static int dp_n_3 = 2131165620;
        public static int dp_n_3_5 = 2131165621;
        public static int dp_n_4 = 2131165622;
        public static int dp_n_4_5 = 2131165623;
        public static int dp_n_5 = 2131165624;
        public static int dp_n_6 = 2131165625;
        public static int dp_n_65 = 2131165626;
        public static int dp_n_75 = 2131165627;
        public static int dp_n_76 = 2131165628;
        public static int dp_n_8 = 2131165629;
        public static int sp_14 = 2131165926;
        public static int sp_18 = 2131165928;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int campaign_ic_btn_bg = 2131230829;
        public static int campaign_ic_load = 2131230830;
        public static int campaign_ic_load_bg = 2131230831;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_logout = 2131296396;
        public static int cl_loading = 2131296429;
        public static int iv_loading = 2131296639;
        public static int tv_hint = 2131297119;
        public static int webView = 2131297204;

        private id() {
        }
    }

    public static final class layout {
        public static int dialog_game_trade_hub = 2131492974;

        private layout() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820558;
        public static int BaseDialog = 2131820777;

        private style() {
        }
    }
}
