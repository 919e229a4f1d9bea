package palio;

import java.util.Properties;

/**
 * Klasa przechowująca etykiety dla wyświetlanych stron, informacji oraz błędów
 */
public final class Messages{
    public static final String ErrorPassword = "Password";
    public static final String ErrorSession = "Session";
    public static final String ErrorRefresh = "Refresh";

    private static final Properties labels = new Properties();
    static{
        labels.setProperty("Info.InstanceList","Lista dostępnych instancji"); // Nagłówek strony z listą instancji
        labels.setProperty("Error.Name","Wystąpił Błąd"); // Nazwa błędu
        labels.setProperty("Error.PageIDFormat","Zły format wywołania strony"); // Błędne wywołanie strony
        labels.setProperty("Error.NoInstance","BRAK INSTANCJI "); // Brak instancji o podanym identyfikatorze
        labels.setProperty("Error.NoResource","BRAK ZASOBU"); // Brak dostępnego zasobu
        labels.setProperty("Error.Error.NoResource","BRAK ZASOBU"); // Brak dostępnego zasobu (klucz używany przez html.resource)
        labels.setProperty("Error.NoPage","BRAK STRONY Nr "); // Brak danej strony w bazie
        labels.setProperty("Error.NoObject","BRAK OBIEKTU Nr "); // Brak danego obiektu w bazie
        labels.setProperty("Error.NoMimeType","BRAK DANYCH O MIME TYPE Nr "); // Brak danych o typie MIME
        labels.setProperty("Error.NoMedia","BRAK OBIEKTU MULTIMEDIALNEGO Nr "); // Brak obiektu multimedialnego o podanym Id
        labels.setProperty("Error.NoTreeType","BRAK KATALOGU Nr "); // Brak w bazie danego drzewa
        labels.setProperty("Error.NoPriv","BRAK PRZYWILEJU NR "); // Brak w bazie uprawnienia o podanym id
        labels.setProperty("Error.NoPrivName","BRAK PRZYWILEJU "); // Brak w bazie uprawnienia o podanym kodzie
        labels.setProperty("Error.NoRole","BRAK ROLI NR "); // Brak w bazie roli o podanym id
        labels.setProperty("Error.NoRoleName","BRAK ROLI "); // Brak w bazie roli o podanym kodzie
        labels.setProperty("Error.NoRegion","BRAK REGIONU NR "); // Brak w bazie regionu ui o podanym id
        labels.setProperty("Error.NoRegionName","BRAK REGIONU "); // Brak w bazie regionu ui o podanym kodzie
        labels.setProperty("Error.NoUser","BRAK UŻYTKOWNIKA NR "); // Brak w bazie użytkownika o podanym id
        labels.setProperty("Error.NoUserName","BRAK UŻYTKOWNIKA "); // Brak w bazie użytkownika o podanym kodzie
        labels.setProperty("Error.NoLoggedUser","Użytkownik nie jest zalogowany"); // Funkcja wywołana dla niezalogowanego użytkownika
        labels.setProperty("Error.WrongArgumentType", "Niewłaściwy typ argumentu dla metody ");
        labels.setProperty("Error.MethodException", "Wyjątek w wywołaniu metody ");
        labels.setProperty("Error.NotFoundModule", "Nie znaleziono modułu ");
        labels.setProperty("Error.NoFoundModule", "Nie znaleziono modułu "); // klucz używany przez html.info
        labels.setProperty("Error.NotFoundListener", "Nie znaleziono listenera ");
        labels.setProperty("Error.NotFoundConnector", "Nie znaleziono connector'a ");
        labels.setProperty("Error.Module", "Wystąpił błąd w czasie initializacji modułu ");
        labels.setProperty("Error.Listener", "Wystąpił błąd w czasie initializacji listenera ");
        labels.setProperty("Error.WrongModule", "Przekazana klasa musi dziedziczyć po palio.modules.core.Module. Dotyczy: ");
        labels.setProperty("Error.WrongListener", "Przekazana klasa musi dziedziczyć po palio.listeners.PalioListener. Dotyczy: ");
        labels.setProperty("Error.ObjectKink", "Nastąpiło prawdopodobne zapętlenie kodu obiektu (zostało przekroczone 100 000 wywołań)");
        labels.setProperty("Error.InvalidScaleMode", "Jako tryb zaokrąglania dat można użyć jedynie wartości od 1 do 6");
        labels.setProperty("Error.LastError", "Raport błędu: ");
        labels.setProperty("Error.NoLastError", "!!! Nie wystąpił żaden błąd !!!");
        labels.setProperty("Error.NoPermissions", "BRAK UPRAWNIEŃ DO STRONY NR ");
        labels.setProperty("Error.WrongUniqueID", "Niepoprawny unikalny identyfikator na stronie ");
        labels.setProperty("Error.WrongAddress", "NIEPOPRAWNE WYWOŁANIE");
        labels.setProperty("Error.NoConnection", "Brak połączenia z ");
        labels.setProperty("Error.UnexpectedModuleType", "Znaleziono niepoprawny moduł zarejestrowany pod nazwą ");
        labels.setProperty("Connector.TransactionAlreadyStarted","Transakcja już została rozpoczęta w konektorze ");
        labels.setProperty("Connector.NoLobSelected","Nie został pobrany LOB - brak rekordu ");
        labels.setProperty("Connector.NoLobTypeSelected","Pobrany obiekt nie jest typu LOB");
        labels.setProperty("Compiler.Error","BŁĄD KOMPILACJI: w obiekcie ");
        labels.setProperty("Compiler.InLine"," w linii ");
        labels.setProperty("Compiler.InColumn"," w kolumnie ");
        labels.setProperty("Compiler.ArrayElementExpected","Oczekiwano elementu tablicy");
        labels.setProperty("Compiler.MethodInvocation","Niepoprawne wywołanie funkcji ");
        labels.setProperty("Compiler.NoObjectDef","Niepoprawna definicja wywołania obiektu");
        labels.setProperty("Compiler.WrongClassName","Podana klasa nie istnieje: ");
        labels.setProperty("Compiler.OperatorsUsage","Nie mogę dopasować argumentów do operatorów ");
    }
    /**
     * Pobranie etykiety dla klucza (podanego w argumencie)
     * @param name Klucz dla wyświetlanej etykiety
     * @return Etykieta dla danego klucza
     */
    public static final String getLabel(String name){
        return labels.getProperty(name);
    }
}
