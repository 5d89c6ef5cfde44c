package eu.velvevo.commons.user;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.util.lang.ScException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Api de création, de modification et d'effacement de comptes, les propriétés étant passées dans une {@link Map}.
 */
public interface IUsersUpdater {

  /**
   * Effacer un compte.
   *
   * @param pAccount Account du compte à effacer
   * @return Vrai si effacé avec succès
   */
  boolean deleteUser(String pAccount);

  /**
   * Modifier un compte existant.
   * <p>cf  {@link UserUtils#USERPROPS_UPDATABLE}
   *
   * @param pAccount Account du compte à modifier.
   * @param pUserProps Propriétés à modifier.
   */
  boolean updateUser(String pAccount, Map<String, Object> pUserProps);

  /**
   * Créer un compte.
   * <p>cf  {@link UserUtils#USERPROPS_UPDATABLE}
   *
   * @param pAccount Account du compte utilisateur à créer.
   * @param pUserProps Propriétés à fixer lors de la création.
   * 
   */
  boolean createUser(String pAccount, Map<String, Object> pUserProps);

  /**
   * The JSON form is an object whose only key "type" holds the simple class name, so renaming a
   * subclass changes what clients receive.
   */
  public static abstract class UserException extends ScException implements IJsonisable {

    @Override
    public void writeJson(@NotNull IJsonSerializer pJson) {
      pJson.startObject().key("type").valString(getClass().getSimpleName()).endObject();
    }
  }

  public static class NickConflictException extends UserException {

    protected String fNameInConflict;

    public NickConflictException(String pNameInConflict) {
      fNameInConflict = pNameInConflict;
    }

    public String getNameInConflict() {
      return fNameInConflict;
    }

    @Override
    public void writeJson(@NotNull IJsonSerializer pJson) {
      // The object is left open so that the optional key lands inside it. nameInConflict is
      // omitted when null.
      pJson.startObject().key("type").valString(getClass().getSimpleName());
      if(fNameInConflict != null) pJson.key("nameInConflict").valString(fNameInConflict);
      pJson.endObject();
    }
  }

  /**
   * Carries no data and is serialized by the inherited writeJson, with its type only.
   */
  public static class UserGroupSwitchException extends UserException {
  }
}
