/*
 * Maps a locale string as produced by Locale.toString to a three-letter code in langCode, and for
 * some languages also sets dateFormat or languageCode. Only the fields a case assigns change, so
 * e.g. Italian leaves dateFormat and languageCode at whatever they held before.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class LanguageSetter {
	LanguageSetter(String language_code) {
		// Matching is exact and case-sensitive: "de_DE" gives "ger", but "en_US" or a form with an
		// unlisted variant or script falls to the default; a null string would throw.
		switch (language_code) {
			case "it":
			case "it_IT":
			case "it_IT_EURO":
			case "it_CH":
				AppSettings.langCode = "ita";
				break;
			case "da":
			case "da_DK":
				// Danish, Czech, German and both Chinese groups are the only cases that set
				// dateFormat.
				AppSettings.dateFormat = "d.M.yyyy";
				AppSettings.langCode = "dan";
				break;
			case "fi":
			case "fi_FI":
			case "fi_FI_EURO":
				AppSettings.langCode = "fin";
				break;
			case "nl":
			case "nl_NL":
			case "nl_NL_EURO":
			case "nl_BE":
			case "nl_BE_EURO":
				AppSettings.langCode = "dut";
				break;
			case "fr":
			case "fr_FR":
			case "fr_FR_EURO":
			case "fr_BE":
			case "fr_BE_EURO":
			case "fr_LU":
			case "fr_LU_EURO":
			case "fr_CA":
			case "fr_CH":
				AppSettings.langCode = "fre";
				break;
			case "ko":
			case "ko_KR":
				AppSettings.langCode = "kor";
				break;
			case "no":
			case "no_NO":
			case "no_NO_NY":
			case "nn":
			case "nn_NO":
			case "nb":
			case "nb_NO":
				AppSettings.langCode = "nor";
				// Besides Norwegian, only the Chinese, Greek and "sl" cases also set languageCode.
				AppSettings.languageCode = "no";
				break;
			case "pl":
			case "pl_PL":
				AppSettings.langCode = "pol";
				break;
			case "pt":
			case "pt_PT":
			case "pt_PT_EURO":
				AppSettings.langCode = "por";
				break;
			case "pt_BR":
				AppSettings.langCode = "bra";
				break;
			case "sv":
			case "sv_SE":
				AppSettings.langCode = "swe";
				break;
			case "ru":
			case "ru_RU":
				AppSettings.langCode = "rus";
				break;
			case "ar":
			case "ar_AE":
			case "ar_BH":
			case "ar_DZ":
			case "ar_EG":
			case "ar_IQ":
			case "ar_JO":
			case "ar_KW":
			case "ar_LB":
			case "ar_LY":
			case "ar_MA":
			case "ar_OM":
			case "ar_QA":
			case "ar_SA":
			case "ar_SD":
			case "ar_SY":
			case "ar_TN":
			case "ar_YE":
				AppSettings.langCode = "ara";
				break;
			case "zh":
			case "zh_TW":
			case "zh_MO":
			case "zh_HK":
			// Locale.toString adds the script after "_#", giving "zh_TW_#Hant"; plain "zh" also
			// lands here rather than in the simplified group.
			case "zh_TW_#Hant":
				AppSettings.dateFormat = "yyyy-MM-dd";
				AppSettings.langCode = "twn";
				AppSettings.languageCode = "zh_TW";
				break;
			case "zh_CN":
			case "zh_CN_#Hans":
				AppSettings.dateFormat = "yyyy-MM-dd";
				AppSettings.langCode = "chn";
				AppSettings.languageCode = "zh_CN";
				break;
			case "tr":
			case "tr_TR":
				AppSettings.langCode = "tur";
				break;
			case "sk":
			case "sk_SK":
				AppSettings.langCode = "slo";
				break;
			case "cs":
			case "cs_CZ":
				AppSettings.dateFormat = "d. M. yyyy";
				AppSettings.langCode = "cze";
				break;
			case "th":
			case "th_TH":
				AppSettings.langCode = "tha";
				break;
			case "es":
			case "es_ES":
			case "es_ES_EURO":
			case "es_AR":
			case "es_BO":
			case "es_CL":
			case "es_CO":
			case "es_CR":
			case "es_DO":
			case "es_EC":
			case "es_GT":
			case "es_HN":
			case "es_MX":
			case "es_NI":
			case "es_PA":
			case "es_PE":
			case "es_PR":
			case "es_PY":
			case "es_SV":
			case "es_UY":
			case "es_VE":
				AppSettings.langCode = "spn";
				break;
			case "hu":
			case "hu_HU":
				AppSettings.langCode = "hun";
				break;
			case "el":
			case "el_GR":
			case "el_CY":
				AppSettings.langCode = "gre";
				AppSettings.languageCode = "el";
				break;
			case "de":
			case "de_DE":
			case "de_DE_EURO":
			case "de_AT":
			case "de_AT_EURO":
			case "de_BE":
			case "de_LI":
			case "de_LU":
			case "de_LU_EURO":
			case "de_CH":
				AppSettings.dateFormat = "dd.MM.yyyy";
				AppSettings.langCode = "ger";
				break;
			case "ja":
			case "ja_JP":
				AppSettings.langCode = "jpn";
				break;
			// Like the default this gives "eng", but it also forces languageCode to "en", which
			// the default leaves unchanged.
			case "sl":
				AppSettings.langCode = "eng";
				AppSettings.languageCode = "en";
				break;
			default:
				AppSettings.langCode = "eng";
		}
	}
}
