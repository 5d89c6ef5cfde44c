package eu.velvevo.commons.syntax.cdm;

/**
 * Parseur CDM, en mode événements (parse) ou curseur (setSource puis goto...).
 * Les statuts : 1 avant le début, 2 fin, 4 début d'objet, 8 fin d'objet, 16 valeur, 32 erreur, 64 début de
 * tableau, 128 fin de tableau.
 */
public interface ICdmParser
{

  void parse(CharSequence pSeq, ICdmHandler pHandler);

  void setSource(CharSequence pSeq);

  CharSequence getSource();

  /**
   * The goto methods return one of the statuses listed above. They are powers of two, so several
   * can be combined into a mask and tested with &.
   */
  int gotoNextSiblingData();

  int gotoFirstChildData();

  int gotoNextData();

  int gotoEnd();

  void rewindBeforeCurrentData();

  CharSequence getCurrName();

  int getCurrStatus();

  Object getCurrValue();

  int getCurrDepth();

  int getCurrOffset();
}
