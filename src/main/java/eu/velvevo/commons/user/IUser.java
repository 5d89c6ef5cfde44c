package eu.velvevo.commons.user;

import eu.velvevo.commons.security.PermApplyOn;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.IAdaptable;

import java.security.Principal;
import java.util.List;

/**
 * <p>Represents the generic informations about an "user" in Scenari.</p>
 * <p>This interface extends the {@link Principal} interface.</p>
 *
 */
public interface IUser extends Principal, IAdaptable, Comparable {

  /**
   * Each key is the value UserProps.declareUserPropKey returns, computed once when the interface
   * is initialized. Per getExtendedProperty, a property with no value still needs its key declared
   * there.
   */
  String PROP_account = UserProps.declareUserPropKey("account");
  String PROP_userType = UserProps.declareUserPropKey("userType");
  String PROP_nickNames = UserProps.declareUserPropKey("nickNames");
  String PROP_nickOrAccount = UserProps.declareUserPropKey("nickOrAccount");
  String PROP_lastName = UserProps.declareUserPropKey("lastName");
  String PROP_firstName = UserProps.declareUserPropKey("firstName");
  String PROP_groupName = UserProps.declareUserPropKey("groupName");
  String PROP_password = UserProps.declareUserPropKey("password");
  String PROP_email = UserProps.declareUserPropKey("email");
  String PROP_categ = UserProps.declareUserPropKey("categ");
  String PROP_isAnonymous = UserProps.declareUserPropKey("isAnonymous");
  String PROP_isHidden = UserProps.declareUserPropKey("isHidden");

  String PROP_isReadOnly = UserProps.declareUserPropKey("isReadOnly");
  String PROP_isSuperAdmin = UserProps.declareUserPropKey("isSuperAdmin");

  String PROP_isDisabled = UserProps.declareUserPropKey("isDisabled");

  String PROP_isDeleted = UserProps.declareUserPropKey("isDeleted");
  String PROP_pwdDt = UserProps.declareUserPropKey("pwdDt");
  String PROP_pwdEndDt = UserProps.declareUserPropKey("pwdEndDt");
  String PROP_disabledEndDt = UserProps.declareUserPropKey("disabledEndDt");
  String PROP_enabledEndDt = UserProps.declareUserPropKey("enabledEndDt");
  String PROP_authStamp = UserProps.declareUserPropKey("authStamp");
  /**
   * Unlike the keys above, this is a plain string and is not passed through
   * UserProps.declareUserPropKey.
   */
  String PROP_authMethod = "authMethod";

  /**
   * Passed in the varargs options of checkPassword so that a failure does not count toward the
   * attempt threshold that blocks the account. The caller then handles that failure itself.
   */
  String OPTION_doNotCountAsAttempt = "doNotCountAsAttempt";

  // Ajoute les props du user dans le writeToJson
  String WRITEJSON_full = "full";

  /**
   * A single shared instance created at interface initialization and used for every user.
   */
  PermApplyOn PERM_APPLY_ON = new PermApplyOn("user");

  /**
   * Returned by checkPassword and checkAuthStamp, where null means success, so no constant stands
   * for a valid authentication.
   */
  enum EInvalidAuthCause {
    accountDisabled,
    accountNotFound,
    invalidPassword,
    obsoletPassword,
    authRejected,
    noAuthenticationDatas, otherFailure
  }

  /**
   * Value returned by getUserType: an individual account or a group.
   */
  enum EUserType {
    user, group
  }

  /**
   * Values returned by getPropertyStatus.
   */
  enum EPropertyStatus {
    updatable,
    readOnly, notManaged
  }

  /**
   * Gets the main account of the user. Internally, it will the identifier of the user, though it will not be unique !
   *
   * @return The account of this user (case sensible).
   */
  String getAccount();

  /**
   * Retourne la liste des nick Names associés à ce user.
   */
  List<String> getNickNames();

  String getNickOrAccount();

  EUserType getUserType();

  String getLastName();

  String getFirstName();

  String getGroupName();

  /**
   * Redeclared from Principal.
   */
  @Override
  String getName();

  String getCateg();

  String getEmail();

  boolean isAnonymous();

  boolean isSuperAdmin();

  boolean isHidden();

  boolean isReadOnly();

  boolean isDisabled();

  boolean isDeleted();

  /**
   * Dans les classes des user objects : toujours commencer par IUser.checkPassword(pPassword, pOptions) pour les vérifications diverses puis faire ses propres vérifications.
   *
   * @param pPassword Le mot de passe
   * @param pOptions Les options de vérification :
   *          <ul>
   *          <li>{@link #OPTION_doNotCountAsAttempt} : normalement, un échec d'authentification est comptabilisé dans les tentatives d'authentification échouées du user (et bloque son compte
   *          en cas d'atteinte du seuil).</li>
   *          Si ce flag est positionné, alors l'échec d'authentification n'est pas comptabilisé et l'éventuel blocage du compte du user ne se fera pas !
   *          <br/>
   *          C'est le contexte d'appel de ce flag qui doit en assurer la gestion : il indique par exemple que l'échec d'authentification était "attendu" (ex. vérif mdp lors de modif compte)
   *          </ul>
   *
   * @return La cause de l'échec, ou null si l'authentification est réussie.
   */
  EInvalidAuthCause checkPassword(String pPassword, Object... pOptions);

  /**
   * Permet de vérifier si le stamp de l'auth passée en param (stockée dans un cookie, par ex.) correspond toujours à la dernière auth donnée par le user.
   * <p>
   * La valeur du stamp est retournée par un appel précédent de {@link #getExtendedProperty(String)} avec le flag {@link #PROP_authStamp}. Si le stamp demandé correspond à un UTime, le fait de
   * voir ce stamp augmenté à partir de la précédente veut dire que :
   * <ul>
   * <li>Soit le user c'est reconnecté sur une nouvelle session,</li>
   * <li>Soit un administrateur à modifié le user (par ex., droits).</li>
   * </ul>
   *
   * @param pAuthStamp le valeur du stamp stockée par le cookie au préalable (on a récupéré le {@link #PROP_authStamp} lors de l'auth).
   *
   * @return Originairement le modèle de la classe {@link #checkPassword(String, Object...)}, permet de vérifier que l'auth est toujours d'actualité et le preuve de vie de l'user.
   */
  EInvalidAuthCause checkAuthStamp(long pAuthStamp);

  /**
   * <p>Permet de lire une propriété étendue du user. Les propriétés ayant pour nom une des constantes PROP_nom de cette interface sont tjs présentes,
   * d'autres propriétés ont par contre une définition plus souple (ce sont des surcharges) et sont seulement présentes si elles sont définies.
   * Si présentes, les propriétés étendues contiennent uniquement des valeurs <b>public</b>.</p>
   * <p>Si les valeurs des propriétés étendues non définies ne sont pas présentes, alors leur clé doit être déclarées par {@link UserProps} afin de permettre
   * un basculement serveur/client uniforme.</p>
   *
   * @param pName Le nom de la propriété recherchée
   *
   * @return La valeur courante, ou <b>null sans exception</b> si la propriété n'existe pas
   *
   * @see UserProps
   */
  Object getExtendedProperty(String pName);

  /**
   * Tells whether the named property can be updated, is read only, or is not managed by this user
   * object.
   */
  EPropertyStatus getPropertyStatus(String pName);

  void fillUserProps(IDatasCollector pCollector);

  /**
   * Écrit les infos du user comme répondant, partageant, etc. APRÈS l'écriture des infos de l'objet dans un cmpltJson du répondant ou partageant !
   */
  void writeToJson(IJsonSerializer pSer, Object... pOptions) throws Exception;
}
