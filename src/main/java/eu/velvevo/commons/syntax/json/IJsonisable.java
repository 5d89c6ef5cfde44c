package eu.velvevo.commons.syntax.json;

/**
 * Objet sachant s'écrire en JSON.
 */
public interface IJsonisable
{

  void writeJson(IJsonSerializer pJson);
}
