package sdk.account.core.request

/** Tells the account server which game the logged-in user plays now. */
class GameIdUpdateRequest : AccountRequest(GAME)
