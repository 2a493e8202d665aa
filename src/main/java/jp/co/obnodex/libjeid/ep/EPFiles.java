package jp.co.obnodex.libjeid.ep;

import jp.co.obnodex.libjeid.CardFiles;

/**
 * 旅券から読み出したファイル群.
 */
public class EPFiles extends CardFiles {
}
