package palio;

public enum InstanceLifeCycleState {
	CREATING(0.0f),          // stan zaraz po stworzeniu obiektu Instance (w konstruktorze)
	FAILED(-1.0f),           // stan, jaki ma interface w przypadku błędu inicjalizacji instancji
	CONFIGURED(1.0f),        // stan po odczytaniu konfiguracji / właściwości instancji
	DATABASE(2.0f),          // stan, kiedy można wykorzystywać podstawowe mechanizmy operowania na P_ -sach
	READY(3.0f),             // głównie pod kątem PElementów - tzn stan, kiedy wszystkie klasy PElementów są kompletne / gotowe
	RUNNING(4.0f);           // stan po załadowaniu EventManagera

	private final float level;

	public float getLevel() {
		return level;
	}

	InstanceLifeCycleState(float level) {
		this.level = level;
	}

	public boolean isEqualOrHigherThan(InstanceLifeCycleState than) {
		return this.level >= than.level;
	}
}
